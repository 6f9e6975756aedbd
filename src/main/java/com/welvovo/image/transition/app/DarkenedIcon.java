/*
 * Darkens an icon by painting it offscreen and laying black over it.
 */
package com.welvovo.image.transition.app;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Draws another icon darkened by the given amount (0 leaves it as it is, 1 makes it black);
 * transparent pixels stay transparent.
 */
public class DarkenedIcon implements Icon {
	Icon icon;
	float amount;
	
	public DarkenedIcon(Icon icon, float amount) {
		this.icon = icon;
		this.amount = amount;
	}
	
	public int getIconWidth() {
		return icon.getIconWidth();
	}
	
	public int getIconHeight() {
		return icon.getIconHeight();
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int w = getIconWidth(), h = getIconHeight();
		if (w <= 0 || h <= 0) return;
		// The icon goes onto its own ARGB image first, so the black covers only this icon and not
		// what is already on the target.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		icon.paintIcon(c, g2, 0, 0);
		// SRC_ATOP keeps the destination alpha, so black is blended in only where the icon has
		// pixels, weighted by amount; an amount of 0.3 mixes in 30% black.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, amount));
		g2.setColor(Color.black);
		g2.fillRect(0, 0, w, h);
		g2.dispose();
		g.drawImage(bi, x, y, null);
	}
}
