/*
 * Extends Rectangle2D.Double so that rectangles can be kept in serialized objects.
 */
package com.t4l.geom;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/** A Rectangle2D.Double that can be serialized; copies any Rectangle2D. */
public class SerializableRectangle2D extends Rectangle2D.Double implements Serializable {
	private static final long serialVersionUID = 1L;

	public SerializableRectangle2D() {
	}

	public SerializableRectangle2D(double x, double y, double w, double h) {
		super(x, y, w, h);
	}

	/**
	 * Copies the frame values, so later changes to r do not reach this rectangle.
	 */
	public SerializableRectangle2D(Rectangle2D r) {
		super(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}
}
