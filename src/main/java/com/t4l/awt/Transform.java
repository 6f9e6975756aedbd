/*
 * Wraps one of two transform kinds behind a single type, so callers can map points, get an
 * equivalent AffineTransform or copy it without knowing which kind they hold. Each method checks
 * for a RectangularTransform and otherwise casts to AffineTransform.
 */
package com.t4l.awt;

import com.t4l.geom.RectangularTransform;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;

/** Either an AffineTransform or a RectangularTransform (the identity when made empty). */
public class Transform implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds exactly one AffineTransform or RectangularTransform, as set by the three constructors.
	 */
	protected final Object transform;

	public Transform() {
		this(new AffineTransform());
	}

	public Transform(AffineTransform t) {
		// Copies the argument, so later changes to the caller's AffineTransform do not change this
		// transform.
		transform = new AffineTransform(t);
	}

	public Transform(RectangularTransform t) {
		transform = t;
	}

	/** The AffineTransform or RectangularTransform this holds. */
	public Object getTransform() {
		return transform;
	}

	public AffineTransform createAffineTransform() {
		if (transform instanceof RectangularTransform)
			return ((RectangularTransform) transform).createAffineTransform();
		return new AffineTransform((AffineTransform) transform);
	}

	public Point2D transform(Point2D src, Point2D dest) {
		if (transform instanceof RectangularTransform)
			return ((RectangularTransform) transform).transform(src, dest);
		return ((AffineTransform) transform).transform(src, dest);
	}

	public boolean isIdentity() {
		// Both kinds are converted to an AffineTransform first, so one identity test serves both.
		return createAffineTransform().isIdentity();
	}

	public Object clone() {
		if (transform instanceof RectangularTransform) {
			RectangularTransform r = (RectangularTransform) transform;
			// Builds a new RectangularTransform from its four values; the affine branch below gets
			// its copy from the constructor.
			return new Transform(new RectangularTransform(r.getScaleX(), r.getScaleY(), r.getTranslateX(),
					r.getTranslateY()));
		}
		return new Transform((AffineTransform) transform);
	}

	public String toString() {
		return "Transform[" + transform + "]";
	}
}
