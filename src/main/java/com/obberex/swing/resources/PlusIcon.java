package com.obberex.swing.resources;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/** A plus sign drawn in the component's foreground color. */
public class PlusIcon implements Icon {
	final int w, h;

	public PlusIcon(int width, int height) {
		w = width;
		h = height;
	}

	public int getIconWidth() {
		return w;
	}

	public int getIconHeight() {
		return h;
	}

	public void paintIcon(Component c, Graphics g0, int x, int y) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(c == null ? java.awt.Color.black : c.getForeground());
		g.setStroke(new BasicStroke(2));
		g.drawLine(x, y + h / 2, x + w, y + h / 2);
		g.drawLine(x + w / 2, y, x + w / 2, y + h);
		g.dispose();
	}
}
