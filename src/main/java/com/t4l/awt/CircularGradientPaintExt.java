/*
 * Paints a radial gradient: getFraction divides a point's distance from point1 by the
 * point1-to-point2 distance, and the inherited getRGB turns that fraction into a color. Points
 * outside the outer circle therefore take the last color.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A gradient in circles around point1: the first color is at point1 and the last at the circle
 * through point2.
 */
public class CircularGradientPaintExt extends AbstractGradientPaint {
	protected final Point2D point1, point2;

	private final double radius;

	public CircularGradientPaintExt(Point2D point1, Point2D point2, Color[] colors, float[] intervals) {
		this(point1, point2, colors, intervals, null);
	}

	public CircularGradientPaintExt(Point2D point1, Point2D point2, Color[] colors, float[] intervals,
			AffineTransform transform) {
		super(colors, intervals, transform);
		this.point1 = (Point2D) point1.clone();
		this.point2 = (Point2D) point2.clone();
		radius = point1.distance(point2);
	}

	public Point2D getPoint1() {
		return (Point2D) point1.clone();
	}

	public Point2D getPoint2() {
		return (Point2D) point2.clone();
	}

	/** The same as getPoint1(): the center. */
	public Point2D getCenter() {
		return getPoint1();
	}

	public Color getColor1() {
		return colors[0];
	}

	public Color getColor2() {
		return colors[colors.length - 1];
	}

	protected double getFraction(double x, double y) {
		// When both points coincide, the gradient has no extent. Returning 1 paints everything in
		// the last color and avoids dividing by zero.
		if (radius == 0)
			return 1;
		// With point1 (0,0) and point2 (10,0), the radius is 10, so (5,0) gets 0.5 and (20,0) gets
		// 2, which getRGB clamps to the last color.
		return point1.distance(x, y) / radius;
	}

	public Paint transform(AffineTransform t) {
		// The points stay in gradient space and only the transform grows, so a non-uniform scale
		// turns the circles into ellipses.
		return new CircularGradientPaintExt(point1, point2, colors, intervals, concatenated(t));
	}

	public String toString() {
		return "CircularGradientPaintExt[ " + point1 + ", " + point2 + ", " + colors.length + " colors]";
	}
}
