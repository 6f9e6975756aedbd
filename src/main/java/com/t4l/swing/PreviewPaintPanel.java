package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;

/**
 * Shows a paint (a color, gradient or texture) filling a box, over a checkerboard so transparent
 * paints can be seen, inside a border of the given thickness.
 */
public class PreviewPaintPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	Paint fill = Color.white;
	final int borderThickness;

	public PreviewPaintPanel() {
		this(1);
	}

	public PreviewPaintPanel(int borderThickness) {
		this.borderThickness = borderThickness;
	}

	public void setFill(Paint p) {
		fill = p;
		repaint();
	}

	public Paint getFill() {
		return fill;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		int b = borderThickness;
		// This is the inner box inside the border.
		int w = getWidth() - 2 * b, h = getHeight() - 2 * b;
		for (int y = 0; y < h; y += 6) {
			for (int x = 0; x < w; x += 6) {
				// Since x and y are multiples of 6, this alternates 6-pixel squares by row plus
				// column.
				g.setColor(((x + y) / 6) % 2 == 0 ? Color.white : new Color(0xd8d8d8));
				// The last squares in each row and column are clipped to the inner box.
				g.fillRect(b + x, b + y, Math.min(6, w - x), Math.min(6, h - y));
			}
		}
		if (fill != null) {
			// Translating aligns the paint's origin, such as a gradient's or a texture's, with the
			// inner box corner.
			g.translate(b, b);
			g.setPaint(fill);
			g.fillRect(0, 0, w, h);
			g.translate(-b, -b);
		}
		g.setColor(Color.gray);
		// A border b pixels thick is drawn as b nested 1-pixel rectangles.
		for (int a = 0; a < b; a++) {
			g.drawRect(a, a, getWidth() - 1 - 2 * a, getHeight() - 1 - 2 * a);
		}
		g.dispose();
	}
}
