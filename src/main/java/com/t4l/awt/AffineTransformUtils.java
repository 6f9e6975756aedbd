package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Builds and inspects AffineTransforms. */
public class AffineTransformUtils {

	/** The transform that maps the rectangle src onto the rectangle dst. */
	public static AffineTransform createTransform(Rectangle2D src, Rectangle2D dst) {
		// A zero-width or zero-height source keeps scale 1 on that axis instead of dividing by
		// zero.
		double sx = src.getWidth() == 0 ? 1 : dst.getWidth() / src.getWidth();
		double sy = src.getHeight() == 0 ? 1 : dst.getHeight() / src.getHeight();
		// Applied to a point from the last call back: move src's corner to the origin, scale, then
		// move it to dst's corner.
		AffineTransform t = AffineTransform.getTranslateInstance(dst.getX(), dst.getY());
		t.scale(sx, sy);
		t.translate(-src.getX(), -src.getY());
		return t;
	}

	/**
	 * The transform that maps the three old points onto the three new points (see the
	 * 12-number version for old points on one line).
	 */
	public static AffineTransform createTransform(Point2D oldP1, Point2D oldP2, Point2D oldP3, Point2D newP1,
			Point2D newP2, Point2D newP3) {
		return createTransform(oldP1.getX(), oldP1.getY(), oldP2.getX(), oldP2.getY(), oldP3.getX(), oldP3.getY(),
				newP1.getX(), newP1.getY(), newP2.getX(), newP2.getY(), newP3.getX(), newP3.getY());
	}

	/**
	 * The transform that maps the points (x1,y1), (x2,y2), (x3,y3) onto (nx1,ny1), (nx2,ny2),
	 * (nx3,ny3). If the old points lie on one line no such transform exists, and the translation
	 * that moves the first point onto its new place is returned.
	 */
	public static AffineTransform createTransform(double x1, double y1, double x2, double y2, double x3, double y3,
			double nx1, double ny1, double nx2, double ny2, double nx3, double ny3) {
		// Each frame sends the origin, (1,0) and (0,1) to the first, second and third point. So
		// newFrame times the inverse of oldFrame sends the old points to the new ones.
		AffineTransform oldFrame = new AffineTransform(x2 - x1, y2 - y1, x3 - x1, y3 - y1, x1, y1);
		AffineTransform newFrame = new AffineTransform(nx2 - nx1, ny2 - ny1, nx3 - nx1, ny3 - ny1, nx1, ny1);
		try {
			newFrame.concatenate(oldFrame.createInverse());
		} catch (NoninvertibleTransformException e) {
			return AffineTransform.getTranslateInstance(nx1 - x1, ny1 - y1);
		}
		return newFrame;
	}

	/** A scale by (sx, sy) that leaves the point p where it is. */
	public static AffineTransform createScaleFromPoint(Point2D p, double sx, double sy) {
		AffineTransform t = AffineTransform.getTranslateInstance(p.getX(), p.getY());
		t.scale(sx, sy);
		t.translate(-p.getX(), -p.getY());
		return t;
	}

	/** The angle (in radians) by which the transform turns the x axis. */
	public static double getRotationAngle(AffineTransform t) {
		// (scaleX, shearY) is where the transform sends (1, 0), ignoring translation.
		return Math.atan2(t.getShearY(), t.getScaleX());
	}

	/** Whether the transform turns or skews, rather than only scaling, flipping and translating. */
	public static boolean isRotatedOrSkewed(AffineTransform t) {
		return t.getShearX() != 0 || t.getShearY() != 0;
	}

	/** The bounds of the rectangle after the transform. */
	public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
		return t.createTransformedShape(r).getBounds2D();
	}
}
