/*
 * Wraps another icon and paints it scaled into a box while keeping its proportions. The box size
 * is computed once, in the constructor. paintIcon then scales the graphics so the wrapped icon,
 * drawn at its own size, fills that box.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon that paints another icon scaled (keeping its proportions) to fit inside a square of
 * the given size.
 */
public class ScaledIcon implements Icon {
	final Icon icon;
	final int width, height;

	public ScaledIcon(Icon icon, int maxSize) {
		this(icon, maxSize, maxSize);
	}

	public ScaledIcon(Icon icon, int maxWidth, int maxHeight) {
		this.icon = icon;
		// Clamping to 1 keeps an empty icon from causing a division by zero.
		int w = Math.max(1, icon.getIconWidth());
		int h = Math.max(1, icon.getIconHeight());
		// A 40x20 icon with a maximum of 16 gives scale min(0.4, 0.8) = 0.4, so 16x8; a scale
		// above 1 enlarges small icons.
		double scale = Math.min(maxWidth / (double) w, maxHeight / (double) h);
		width = Math.max(1, (int) Math.round(w * scale));
		height = Math.max(1, (int) Math.round(h * scale));
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g0, int x, int y) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.translate(x, y);
		int w = Math.max(1, icon.getIconWidth());
		int h = Math.max(1, icon.getIconHeight());
		// The per-axis factors map the wrapped icon's current size onto the stored width and
		// height.
		g.scale(width / (double) w, height / (double) h);
		icon.paintIcon(c, g, 0, 0);
		g.dispose();
	}
}
