package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A gradient in diamonds centered in a rectangle: the first color at the center and the last
 * at the diamond through the middles of the rectangle's sides.
 */
public class DiamondGradientPaintExt extends AbstractGradientPaint {
	protected final Rectangle2D bounds;

	public DiamondGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals) {
		this(bounds, colors, intervals, null);
	}

	public DiamondGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals, AffineTransform transform) {
		super(colors, intervals, transform);
		this.bounds = (Rectangle2D) bounds.clone();
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	protected double getFraction(double x, double y) {
		double hw = bounds.getWidth() / 2, hh = bounds.getHeight() / 2;
		// A flat rectangle gives the last color everywhere instead of dividing by zero.
		if (hw == 0 || hh == 0)
			return 1;
		// Sum of the distances to the center on each axis, each divided by the half-size: 1 on the
		// diamond, 2 at a corner, which getRGB() clamps.
		return Math.abs(x - bounds.getCenterX()) / hw + Math.abs(y - bounds.getCenterY()) / hh;
	}

	public Paint transform(AffineTransform t) {
		return new DiamondGradientPaintExt(bounds, colors, intervals, concatenated(t));
	}
}
