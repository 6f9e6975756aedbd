package com.t4l.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A list cell renderer for values that are labels: each cell shows the label's text and icon.
 */
public class LabelCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		Object text = value instanceof JLabel ? ((JLabel) value).getText() : value;
		super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		if (value instanceof JLabel) {
			setIcon(((JLabel) value).getIcon());
			setToolTipText(((JLabel) value).getToolTipText());
		}
		return this;
	}
}
