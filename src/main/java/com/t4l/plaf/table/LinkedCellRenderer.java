/*
 * Paints a table cell with two overlapping rounded links when the row's VisualMember is softlinked
 * to the member in the selected row of the same column. One component serves every cell:
 * getTableCellRendererComponent stores the selection state, the table's colours and the link flag
 * in fields, and paintComponent later reads only those fields.
 */
package com.t4l.plaf.table;

import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the status cell of a member: a chain link when the member is softlinked to the
 * selected member of the table.
 */
public class LinkedCellRenderer extends JComponent implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public static final int WIDTH = 24;

	/**
	 * These fields describe only the cell prepared most recently, because each call of
	 * getTableCellRendererComponent overwrites them.
	 */
	boolean linked, selected;
	Color selectionBackground, background;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		selected = isSelected;
		selectionBackground = table.getSelectionBackground();
		background = table.getBackground();
		linked = false;
		int srow = table.getSelectedRow();
		// A table with no selection (srow -1) and the selected row itself never show a link.
		if (value instanceof VisualMember && srow != -1 && srow != row) {
			Object sel = table.getValueAt(srow, column);
			if (sel instanceof VisualMember) linked = ((VisualMember) value).isSoftlinkedTo((VisualMember) sel);
		}
		return this;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(selected ? selectionBackground : background);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (linked) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.darkGray);
			g.setStroke(new BasicStroke(2));
			// For a 24-by-16 cell, cx is 12 and cy is 8, so the 9-by-6 links start at x 4 and 11
			// and overlap around the centre.
			int cx = getWidth() / 2, cy = getHeight() / 2;
			g.drawRoundRect(cx - 8, cy - 3, 9, 6, 6, 6);
			g.drawRoundRect(cx - 1, cy - 3, 9, 6, 6, 6);
		}
		g.dispose();
	}
}
