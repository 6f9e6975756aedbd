package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A gradient that sweeps once around the center: the first color lies in the direction of
 * point2 and the colors follow clockwise (on screen) back to it.
 */
public class AngularGradientPaint extends AbstractGradientPaint {
	protected final Point2D center, point2;

	private final double startAngle;

	public AngularGradientPaint(Point2D center, Point2D point2, Color[] colors, float[] intervals) {
		this(center, point2, colors, intervals, null);
	}

	public AngularGradientPaint(Point2D center, Point2D point2, Color[] colors, float[] intervals,
			AffineTransform transform) {
		super(colors, intervals, transform);
		this.center = (Point2D) center.clone();
		this.point2 = (Point2D) point2.clone();
		// Taken from the arguments; every fraction is measured from this angle.
		startAngle = Math.atan2(point2.getY() - center.getY(), point2.getX() - center.getX());
	}

	public Point2D getCenter() {
		return (Point2D) center.clone();
	}

	public Point2D getPoint2() {
		return (Point2D) point2.clone();
	}

	/** The same gradient with a new center and direction point. */
	public AngularGradientPaint deriveAngularGradientPaint(Point2D newCenter, Point2D newPoint2) {
		return new AngularGradientPaint(newCenter, newPoint2, colors, intervals, transform);
	}

	/** The same gradient with new colors (intervals are spread evenly if the count changes). */
	public AngularGradientPaint deriveAngularGradientPaint(Color[] newColors) {
		// Intervals are kept only when the color count matches. Null makes the base class spread
		// them evenly.
		return new AngularGradientPaint(center, point2, newColors,
				newColors.length == colors.length ? intervals : null, transform);
	}

	protected double getFraction(double x, double y) {
		double theta = Math.atan2(y - center.getY(), x - center.getX()) - startAngle;
		// Java's % keeps the sign, so negative angles are wrapped into 0..2π. A difference of -π/2
		// gives 0.75, and the result is never 1.
		theta = theta % (2 * Math.PI);
		if (theta < 0)
			theta += 2 * Math.PI;
		return theta / (2 * Math.PI);
	}

	public Paint transform(AffineTransform t) {
		return new AngularGradientPaint(center, point2, colors, intervals, concatenated(t));
	}

	public String toString() {
		return "AngularGradientPaint[ " + center + ", " + point2 + ", " + colors.length + " colors]";
	}
}
