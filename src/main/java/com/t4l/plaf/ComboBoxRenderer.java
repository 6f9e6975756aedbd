package com.t4l.plaf;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders combo box items; items that are labels are shown with their own text and icon.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// A JLabel item shows its text rather than its toString.
		Object text = value instanceof JLabel ? ((JLabel) value).getText() : value;
		super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		// Must come after the super call, which sets the icon to null for any value that isn't an
		// Icon.
		if (value instanceof JLabel) setIcon(((JLabel) value).getIcon());
		return this;
	}
}
