package com.t4l.geom;

import java.awt.geom.Point2D;
import java.io.Serializable;

/** A Point2D.Double that can be serialized; copies any Point2D. */
public class SerializablePoint2D extends Point2D.Double implements Serializable {
	private static final long serialVersionUID = 1L;

	public SerializablePoint2D() {
	}

	public SerializablePoint2D(double x, double y) {
		super(x, y);
	}

	/**
	 * Copies only the coordinates; the result is always this class, whatever p's class.
	 */
	public SerializablePoint2D(Point2D p) {
		super(p.getX(), p.getY());
	}
}
