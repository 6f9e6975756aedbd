/*
 * Holds a scale-and-translate mapping as four doubles, built directly or from a source and a
 * target rectangle, and applies it to points and rectangles. concatenate combines two transforms
 * by changing this object in place, and createInverse builds the mapping that undoes one.
 * createAffineTransform hands the same mapping to Java2D.
 */
package com.t4l.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A transform that only scales and translates, so rectangles stay rectangles:
 * x' = scaleX * x + translateX, y' = scaleY * y + translateY.
 */
public class RectangularTransform implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	protected double scaleX, scaleY, translateX, translateY;

	public RectangularTransform(double scaleX, double scaleY, double translateX, double translateY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
	}

	/** The transform that maps the rectangle from onto the rectangle to. */
	public RectangularTransform(Rectangle2D from, Rectangle2D to) {
		// For example, from (0,0,10,20) to (100,50,30,40) gives scaleX 3, scaleY 2, translateX 100
		// and translateY 50. A source of zero width or height keeps a scale of 1 on that axis
		// instead of dividing by zero.
		scaleX = from.getWidth() == 0 ? 1 : to.getWidth() / from.getWidth();
		scaleY = from.getHeight() == 0 ? 1 : to.getHeight() / from.getHeight();
		translateX = to.getX() - scaleX * from.getX();
		translateY = to.getY() - scaleY * from.getY();
	}

	/** The AffineTransform that maps the rectangle from onto the rectangle to. */
	public static AffineTransform create(Rectangle2D from, Rectangle2D to) {
		return new RectangularTransform(from, to).createAffineTransform();
	}

	public double getScaleX() {
		return scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public double getTranslateX() {
		return translateX;
	}

	public double getTranslateY() {
		return translateY;
	}

	public double getDeterminant() {
		// The factor by which areas change; it is negative when exactly one axis is flipped.
		return scaleX * scaleY;
	}

	public AffineTransform createAffineTransform() {
		return new AffineTransform(scaleX, 0, 0, scaleY, translateX, translateY);
	}

	public RectangularTransform createInverse() {
		// Solves x' = scaleX * x + translateX for x, giving a scale of 1/scaleX and an offset of
		// -translateX/scaleX, and the same for y.
		return new RectangularTransform(1 / scaleX, 1 / scaleY, -translateX / scaleX, -translateY / scaleY);
	}

	/** This transform followed by t. */
	public void concatenate(RectangularTransform t) {
		// Applying t after this gives t.scaleX * (scaleX * x + translateX) + t.translateX, so the
		// offsets are updated from the old scales before the scales are multiplied.
		translateX = t.scaleX * translateX + t.translateX;
		translateY = t.scaleY * translateY + t.translateY;
		scaleX *= t.scaleX;
		scaleY *= t.scaleY;
	}

	public Point2D transform(Point2D p) {
		return transform(p, null);
	}

	public Point2D transform(Point2D src, Point2D dest) {
		// With no destination the source is cloned, so the result keeps the source's Point2D
		// class.
		if (dest == null)
			dest = (Point2D) src.clone();
		dest.setLocation(scaleX * src.getX() + translateX, scaleY * src.getY() + translateY);
		return dest;
	}

	public Rectangle2D transform(Rectangle2D r) {
		return transform(r, null);
	}

	/** Transforms src into dest (which may be src, or null to create a new rectangle). */
	public Rectangle2D transform(Rectangle2D src, Rectangle2D dest) {
		// All four edges are computed before dest is written, which lets dest be the same object
		// as src.
		double x1 = scaleX * src.getMinX() + translateX;
		double x2 = scaleX * src.getMaxX() + translateX;
		double y1 = scaleY * src.getMinY() + translateY;
		double y2 = scaleY * src.getMaxY() + translateY;
		if (dest == null)
			dest = new Rectangle2D.Double();
		// min and abs keep width and height positive under a negative scale: with scaleX -1, x
		// from 2 to 5 maps to x from -5 to -2.
		dest.setFrame(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		return dest;
	}

	public Object clone() {
		return new RectangularTransform(scaleX, scaleY, translateX, translateY);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof RectangularTransform))
			return false;
		RectangularTransform t = (RectangularTransform) obj;
		// Exact double comparison, so transforms that differ only by rounding are not equal.
		return t.scaleX == scaleX && t.scaleY == scaleY && t.translateX == translateX && t.translateY == translateY;
	}

	public int hashCode() {
		return Double.hashCode(scaleX) + 31 * Double.hashCode(scaleY) + 7 * Double.hashCode(translateX)
				+ 17 * Double.hashCode(translateY);
	}

	public String toString() {
		return "RectangularTransform[ scaleX=" + scaleX + ", scaleY=" + scaleY + ", translateX=" + translateX
				+ ", translateY=" + translateY + "]";
	}
}
