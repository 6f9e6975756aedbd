/*
 * Paints one-pixel lines on the chosen sides and reports an inset of one pixel on exactly those
 * sides, so content never covers a line.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel line along only some of the sides of a component.
 */
public class PartialLineBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	final Color color;
	final boolean top, left, bottom, right;

	public PartialLineBorder(Color color, boolean top, boolean left, boolean bottom, boolean right) {
		this.color = color;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.setColor(color);
		// Lines sit on the outermost pixel row or column, so the bottom and right edges use width
		// - 1 and height - 1.
		if (top) g.drawLine(x, y, x + width - 1, y);
		if (left) g.drawLine(x, y, x, y + height - 1);
		if (bottom) g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		if (right) g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets i) {
		// Fills in and returns the caller's Insets rather than allocating new ones.
		i.top = top ? 1 : 0;
		i.left = left ? 1 : 0;
		i.bottom = bottom ? 1 : 0;
		i.right = right ? 1 : 0;
		return i;
	}
}
