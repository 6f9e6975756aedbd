package com.t4l.plaf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer with padding that can stripe alternate rows.
 */
public class ListCellRendererUI extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	final boolean striped;
	final int padding;

	/**
	 * @param striped whether every second row is shaded.
	 * @param padding the space around each cell's text.
	 */
	public ListCellRendererUI(boolean striped, int padding) {
		this.striped = striped;
		this.padding = padding;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// A JLabel item shows its text rather than its toString.
		Object shown = value instanceof javax.swing.JLabel ? ((javax.swing.JLabel) value).getText() : value;
		super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
		// Each side gets 2 px more than top and bottom. Padding 3 gives insets 3, 5, 3, 5.
		setBorder(BorderFactory.createEmptyBorder(padding, padding + 2, padding, padding + 2));
		// Zero-based odd rows, the second, fourth and so on, get the stripe. Selected rows keep
		// the selection color. The super call resets the background on every other row.
		if (!isSelected && striped && index % 2 == 1) setBackground(new Color(0xedf3fe));
		return this;
	}
}
