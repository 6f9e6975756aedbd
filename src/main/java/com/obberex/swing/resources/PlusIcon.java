package com.obberex.swing.resources;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

/** A plus sign drawn in the component's foreground color: the minus sign with a vertical bar. */
public class PlusIcon extends MinusIcon {

	public PlusIcon(int width, int height) {
		super(width, height);
	}

	public void paintIcon(Component c, Graphics g0, int x, int y) {
		// The superclass draws the horizontal bar on its own copy and disposes it, so a fresh copy
		// is needed for the vertical bar.
		super.paintIcon(c, g0, x, y);
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(c == null ? java.awt.Color.black : c.getForeground());
		g.setStroke(new BasicStroke(2));
		g.drawLine(x + w / 2, y, x + w / 2, y + h);
		g.dispose();
	}
}
