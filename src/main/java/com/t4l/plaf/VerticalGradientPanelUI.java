/*
 * Paints an opaque panel's background as stacked vertical gradient bands before the normal panel
 * painting, with an optional one-pixel line along the top. The two-color constructors make a
 * single band covering the full height.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Paints a panel's background as vertical gradients: colors[i] to colors[i+1] over the share
 * weights[i] of the height.
 */
public class VerticalGradientPanelUI extends BasicPanelUI {
	final Color[] colors;
	final float[] weights;
	final Color topLine;

	public VerticalGradientPanelUI(Color top, Color bottom) {
		this(new Color[] { top, bottom }, new float[] { 1 }, null);
	}

	/** @param topLine the color of a line along the top edge. */
	public VerticalGradientPanelUI(Color top, Color bottom, Color topLine) {
		this(new Color[] { top, bottom }, new float[] { 1 }, topLine);
	}

	public VerticalGradientPanelUI(Color[] colors, float[] weights) {
		this(colors, weights, null);
	}

	VerticalGradientPanelUI(Color[] colors, float[] weights, Color topLine) {
		this.colors = colors;
		this.weights = weights;
		this.topLine = topLine;
	}

	@Override
	public void update(Graphics g, JComponent c) {
		if (c.isOpaque()) paintGradient((Graphics2D) g, c);
		paint(g, c);
	}

	void paintGradient(Graphics2D g0, JComponent c) {
		Graphics2D g = (Graphics2D) g0.create();
		int w = c.getWidth(), h = c.getHeight();
		float total = 0;
		// Only bands that have both a color pair and a weight count, so any extra colors or
		// weights are ignored. A total of zero or less is treated as 1.
		for (int a = 0; a < colors.length - 1 && a < weights.length; a++) {
			total += weights[a];
		}
		if (total <= 0) total = 1;
		float y = 0;
		for (int a = 0; a < colors.length - 1 && a < weights.length; a++) {
			// Each band's height is its share of the total: weights 1 and 3 on a 100-pixel panel
			// give bands of 25 and 75.
			float y2 = y + h * weights[a] / total;
			g.setPaint(new GradientPaint(0, y, colors[a], 0, y2, colors[a + 1]));
			// The band's end is rounded up so that the fractional boundaries leave no unpainted
			// row between bands.
			g.fillRect(0, (int) y, w, (int) Math.ceil(y2) - (int) y);
			y = y2;
		}
		// Whatever the bands did not reach is filled with the last color; when all weights are
		// zero, for example, the whole panel takes that color.
		if (y < h) {
			g.setColor(colors[colors.length - 1]);
			g.fillRect(0, (int) y, w, h - (int) y);
		}
		if (topLine != null) {
			g.setColor(topLine);
			g.drawLine(0, 0, w, 0);
		}
		g.dispose();
	}
}
