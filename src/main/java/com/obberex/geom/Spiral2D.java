package com.obberex.geom;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * An Archimedean spiral around a center: each coil is coilGap further out than the one inside
 * it. The outer end of the spiral lies in the direction angle (radians) from the center.
 */
public class Spiral2D implements Shape, Serializable {
	private static final long serialVersionUID = 1L;

	protected final double centerX, centerY, coilGap, coils, angle;

	protected final boolean clockwise, outward;

	/**
	 * Transient and built lazily, so it is rebuilt after deserialization rather than stored.
	 */
	private transient GeneralPath path;

	/**
	 * @param clockwise whether the spiral turns clockwise (on screen) going outward.
	 * @param outward whether the path runs from the center outward (rather than inward).
	 */
	public Spiral2D(double centerX, double centerY, double coilGap, double coils, double angle, boolean clockwise,
			boolean outward) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.coilGap = coilGap;
		this.coils = coils;
		this.angle = angle;
		this.clockwise = clockwise;
		this.outward = outward;
	}

	public double getCoilGap() {
		return coilGap;
	}

	public double getCoils() {
		return coils;
	}

	public double getAngle() {
		return angle;
	}

	public Point2D getCenter() {
		return new Point2D.Double(centerX, centerY);
	}

	/**
	 * Synchronized so concurrent callers build the path only once and share it.
	 */
	private synchronized GeneralPath getPath() {
		if (path == null) {
			path = new GeneralPath();
			// Total turning angle in radians: 2.5 coils give 5π.
			double total = coils * 2 * Math.PI;
			// Uses 72 points per coil, one every 5 degrees, with at least 2. For example, 2.5
			// coils give 180 steps.
			int steps = Math.max(2, (int) Math.ceil(coils * 72));
			for (int a = 0; a <= steps; a++) {
				// t runs from 0 to total when outward and from total to 0 when inward. Both give
				// the same points in reverse order.
				double t = total * (outward ? a : steps - a) / steps;
				// The radius grows by coilGap per full turn: t = 2π gives r = coilGap.
				double r = coilGap * t / (2 * Math.PI);
				// At t = total the direction equals angle, so the outer end lies toward angle
				// either way. The sign of t sets the turning sense.
				double dir = clockwise ? angle - total + t : angle + total - t;
				float x = (float) (centerX + r * Math.cos(dir));
				float y = (float) (centerY + r * Math.sin(dir));
				if (a == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
		}
		return path;
	}

	public Rectangle getBounds() {
		return getPath().getBounds();
	}

	public Rectangle2D getBounds2D() {
		return getPath().getBounds2D();
	}

	public boolean contains(double x, double y) {
		return getPath().contains(x, y);
	}

	public boolean contains(Point2D p) {
		return getPath().contains(p);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return getPath().intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return getPath().intersects(r);
	}

	public boolean contains(double x, double y, double w, double h) {
		return getPath().contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return getPath().contains(r);
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return getPath().getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return getPath().getPathIterator(at, flatness);
	}
}
