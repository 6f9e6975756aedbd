/*
 * Paints a gear in a size by size box: a disk with eight teeth and a round hole, built as an Area
 * around the origin and then moved to the icon's center.
 */
package com.obberex.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

/** A gear: a toothed wheel with a hole, in the given color (or the component's foreground). */
public class GearIcon implements Icon {
	final int size;
	final Color color;

	public GearIcon(int size, Color color) {
		this.size = size;
		this.color = color;
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		return size;
	}

	public void paintIcon(Component c, Graphics g0, int x, int y) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color != null ? color : c == null ? Color.black : c.getForeground());
		double r = size / 2.0;
		Area gear = new Area(new Ellipse2D.Double(-r * 0.75, -r * 0.75, r * 1.5, r * 1.5));
		for (int a = 0; a < 8; a++) {
			// Each tooth reaches from r to r/2 above the center, so it overlaps the disk edge at
			// 0.75r and merges into one outline; each is then turned a further 45 degrees.
			Rectangle2D tooth = new Rectangle2D.Double(-r * 0.15, -r, r * 0.3, r * 0.5);
			gear.add(new Area(AffineTransform.getRotateInstance(a * Math.PI / 4).createTransformedShape(tooth)));
		}
		gear.subtract(new Area(new Ellipse2D.Double(-r * 0.3, -r * 0.3, r * 0.6, r * 0.6)));
		g.translate(x + r, y + r);
		g.fill(gear);
		g.dispose();
	}
}
