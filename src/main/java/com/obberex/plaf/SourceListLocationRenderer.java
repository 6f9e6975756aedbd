package com.obberex.plaf;

import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOLocation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renders the entries of a source list (the sidebar of a file dialog): categories as small bold
 * capitals, and locations as their name with a folder icon.
 */
public class SourceListLocationRenderer implements ListCellRenderer {
	protected final GraphicCache graphicCache;
	protected final JList list;
	/**
	 * One label is reused for every cell, so both branches must set text, icon, font, foreground
	 * and border, or the previous cell's values would show.
	 */
	final JLabel label = new JLabel();

	public SourceListLocationRenderer(GraphicCache graphicCache, JList list) {
		this.graphicCache = graphicCache;
		this.list = list;
		// Opaque so the background color set below is painted.
		label.setOpaque(true);
	}

	/** Whether the value is a category heading rather than a location. */
	protected boolean isCategory(Object value) {
		return value instanceof String;
	}

	/** Configures the label for a value. */
	protected JLabel getRenderer(Object value, boolean selected) {
		Font f = list.getFont();
		if (isCategory(value)) {
			label.setText(String.valueOf(value).toUpperCase());
			// Headings are bold and one point smaller than the list font.
			label.setFont(f.deriveFont(Font.BOLD, f.getSize2D() - 1));
			label.setIcon(null);
			// A heading's text color ignores selection; only its background follows it.
			label.setForeground(new Color(0x707080));
			label.setBorder(BorderFactory.createEmptyBorder(6, 4, 2, 4));
		} else {
			if (value instanceof IOLocation) {
				IOLocation loc = (IOLocation) value;
				label.setText(loc.getName());
				label.setIcon(UIManager.getIcon(loc.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon"));
			} else {
				label.setText(value == null ? "" : value.toString());
				label.setIcon(null);
			}
			label.setFont(f);
			label.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
			label.setBorder(BorderFactory.createEmptyBorder(1, 12, 1, 4));
		}
		label.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
		return label;
	}

	public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Colors and font come from the list given to the constructor, not from l.
		return getRenderer(value, isSelected);
	}
}
