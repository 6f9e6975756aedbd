/*
 * Fills a three-point polygon inside the w by h box at x, y, with its apex on the middle of the
 * side it points to and its base along the opposite side; the color is the given one, else the
 * component's foreground, else black.
 */
package com.obberex.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * A filled triangle pointing in a SwingConstants direction (NORTH, EAST, SOUTH or WEST), in the
 * given color or else the component's foreground.
 */
public class TriangleIcon implements Icon {
	final int direction, w, h;
	final Color color;

	public TriangleIcon(int direction, int width, int height) {
		this(direction, width, height, null);
	}

	public TriangleIcon(int direction, int width, int height, Color color) {
		this.direction = direction;
		this.w = width;
		this.h = height;
		this.color = color;
	}

	public int getIconWidth() {
		return w;
	}

	public int getIconHeight() {
		return h;
	}

	public void paintIcon(Component c, Graphics g0, int x, int y) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color != null ? color : c == null ? Color.black : c.getForeground());
		Polygon p;
		// Any value other than NORTH, SOUTH or WEST, EAST included, draws the right-pointing
		// triangle of the default case.
		switch (direction) {
		case SwingConstants.NORTH:
			// With w 9 the apex is at x + 4, since w / 2 rounds down, so odd widths lean left by
			// half a pixel.
			p = new Polygon(new int[] { x, x + w / 2, x + w }, new int[] { y + h, y, y + h }, 3);
			break;
		case SwingConstants.SOUTH:
			p = new Polygon(new int[] { x, x + w / 2, x + w }, new int[] { y, y + h, y }, 3);
			break;
		case SwingConstants.WEST:
			p = new Polygon(new int[] { x + w, x, x + w }, new int[] { y, y + h / 2, y + h }, 3);
			break;
		default:
			p = new Polygon(new int[] { x, x + w, x }, new int[] { y, y + h / 2, y + h }, 3);
		}
		g.fill(p);
		g.dispose();
	}
}
