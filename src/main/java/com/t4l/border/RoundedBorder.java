package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A thin gray border with rounded corners. The corners outside the rounding are filled with the
 * background color given (the color of what is around the component).
 */
public class RoundedBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	static final int RADIUS = 10;

	final Color outside;
	Color lineColor = new Color(0x9a9a9a);

	public RoundedBorder() {
		this(null);
	}

	/** @param outside the color painted outside the rounded corners, or null for none. */
	public RoundedBorder(Color outside) {
		this.outside = outside;
	}

	@Override
	public void paintBorder(Component c, Graphics g0, int x, int y, int width, int height) {
		// Works on a copy of the graphics, so the antialiasing hint and colors do not leak to the
		// caller.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// One less than the size, so the one-pixel outline stays inside the area.
		RoundRectangle2D shape = new RoundRectangle2D.Float(x, y, width - 1, height - 1, RADIUS, RADIUS);
		if (outside != null) {
			// The full rectangle minus the rounded shape leaves only the four corner pieces to
			// fill.
			Area a = new Area(new Rectangle2D.Float(x, y, width, height));
			a.subtract(new Area(shape));
			g.setColor(outside);
			g.fill(a);
		}
		g.setColor(lineColor);
		g.draw(shape);
		g.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Half the corner diameter on each side: 10 gives 5.
		return new Insets(RADIUS / 2, RADIUS / 2, RADIUS / 2, RADIUS / 2);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets i) {
		i.top = i.left = i.bottom = i.right = RADIUS / 2;
		return i;
	}
}
