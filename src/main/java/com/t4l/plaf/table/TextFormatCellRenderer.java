/*
 * Shows a cell holding a DocumentNode as the node's name and shows any other value unchanged.
 */
package com.t4l.plaf.table;

import com.t4l.tree.DocumentNode;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a table cell holding a document node as the node's name.
 */
public class TextFormatCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Object text = value instanceof DocumentNode ? ((DocumentNode) value).getName() : value;
		// hasFocus is passed as false so no focus border is drawn, and the empty 4-pixel side
		// padding then replaces the default border.
		super.getTableCellRendererComponent(table, text, isSelected, false, row, column);
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		return this;
	}
}
