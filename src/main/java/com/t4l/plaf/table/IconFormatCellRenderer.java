/*
 * Draws a table cell as a white square framed in gray, with the member's bounds scaled to fit
 * inside it and centred. The renderer call only stores the value, the selection state and the
 * table colors in fields, and paintComponent reads them later. This lets one instance serve every
 * cell in turn.
 */
package com.t4l.plaf.table;

import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a table cell holding a visual member as a small picture of the member.
 */
public class IconFormatCellRenderer extends JComponent implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public static final int WIDTH = 44;

	VisualMember member;
	boolean selected;
	Color selectionBackground, background;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		member = value instanceof VisualMember ? (VisualMember) value : null;
		selected = isSelected;
		selectionBackground = table.getSelectionBackground();
		background = table.getBackground();
		return this;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(selected ? selectionBackground : background);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The square is the cell's smaller side minus 6, which leaves at least 3 pixels around it.
		int box = Math.min(getWidth(), getHeight()) - 6;
		int x = (getWidth() - box) / 2, y = (getHeight() - box) / 2;
		g.setColor(Color.white);
		g.fillRect(x, y, box, box);
		if (member != null) {
			Rectangle2D b = member.getBounds();
			// Missing or empty bounds leave just the blank square.
			if (b != null && b.getWidth() > 0 && b.getHeight() > 0) {
				// A uniform scale makes the longer side fill the square: bounds of 100 by 50 in a
				// 38-pixel box give a scale of 0.38 and a drawing of 38 by 19.
				double scale = Math.min(box / b.getWidth(), box / b.getHeight());
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.clipRect(x, y, box, box);
				// The order matters: first move to the centred position, then scale, then shift
				// the origin of the bounds to zero.
				g2.translate(x + (box - b.getWidth() * scale) / 2, y + (box - b.getHeight() * scale) / 2);
				g2.scale(scale, scale);
				g2.translate(-b.getX(), -b.getY());
				// A failing member paint is printed and skipped, so the frame and the rest of the
				// table still draw.
				try {
					member.paint(g2, false);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				g2.dispose();
			}
		}
		g.setColor(Color.gray);
		g.drawRect(x, y, box - 1, box - 1);
		g.dispose();
	}
}
