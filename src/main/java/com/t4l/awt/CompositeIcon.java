/*
 * Paints two icons in one box as wide and as tall as the larger of the two. The base is centered,
 * then the overlay is aligned to the bottom-right corner, so the overlay is drawn on top of it.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon with a second icon (such as a popup marker) painted over its bottom-right corner. */
public class CompositeIcon implements Icon {
	protected final Icon base, overlay;

	protected final String description;

	public CompositeIcon(Icon base, Icon overlay, String description) {
		this.base = base;
		this.overlay = overlay;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public int getIconWidth() {
		return Math.max(base.getIconWidth(), overlay.getIconWidth());
	}

	public int getIconHeight() {
		return Math.max(base.getIconHeight(), overlay.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int w = getIconWidth(), h = getIconHeight();
		// Integer division centers the base: a 16-wide base in a 20-wide box starts 2 pixels in.
		base.paintIcon(c, g, x + (w - base.getIconWidth()) / 2, y + (h - base.getIconHeight()) / 2);
		overlay.paintIcon(c, g, x + w - overlay.getIconWidth(), y + h - overlay.getIconHeight());
	}
}
