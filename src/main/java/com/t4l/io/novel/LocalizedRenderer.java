/*
 * Wraps another list renderer and lets it build each cell first. For an IOLocation value (by its
 * name) or a plain String, it then replaces a JLabel's text with MiscIO.getLocalizedName's result,
 * but only when that result is non-null.
 */
package com.t4l.io.novel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.obberex.swing.io.IOLocation;
import com.t4l.io.MiscIO;

/** Wraps a renderer so locations show the string table's name for them (for special folders). */
public class LocalizedRenderer implements ListCellRenderer {
	private final ListCellRenderer renderer;

	public LocalizedRenderer(ListCellRenderer renderer) {
		this.renderer = renderer;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// The wrapped renderer's text is kept for components that are not JLabels, for values of
		// other types, and for names with no localized form.
		if (c instanceof JLabel) {
			String name = null;
			if (value instanceof IOLocation)
				name = ((IOLocation) value).getName();
			else if (value instanceof String)
				name = (String) value;
			String localized = name == null ? null : MiscIO.getLocalizedName(name);
			if (localized != null)
				((JLabel) c).setText(localized);
		}
		return c;
	}
}
