package com.welvovo.geom;

import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/** Shape helpers for the animation code. */
public class ShapeUtils extends com.t4l.awt.ShapeUtils {
	/**
	 * The exact bounds of the shape.
	 * @throws EmptyPathException if the shape has no segments.
	 */
	public static Rectangle2D getBounds(Shape s) throws EmptyPathException {
		try {
			// The library's EmptyShapeException becomes this package's checked EmptyPathException
			// for callers.
			return MiscAWT.getBounds(s, null, null);
		} catch (EmptyShapeException e) {
			throw new EmptyPathException();
		}
	}
}
