package com.obberex.geom;

import com.t4l.awt.MiscAWT;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** Recognizes shapes that are plain axis-aligned rectangles. */
public class RectangleReader {
	/** Whether the shape is a rectangle whose sides are parallel to the axes. */
	public static boolean isRectangle(Shape s) {
		// Null counts as not a rectangle.
		return s != null && MiscAWT.isRectangle(s);
	}

	/** The shape as a rectangle, or null if it is not an axis-aligned rectangle. */
	public static Rectangle2D convert(Shape s) {
		if (!isRectangle(s))
			return null;
		// For an axis-aligned rectangle the bounds are the shape itself.
		return s.getBounds2D();
	}

	/** The shape after the transform (which may be null) as a rectangle, or null if it is not one. */
	public static Rectangle2D convert(Shape s, AffineTransform t) {
		if (s == null)
			return null;
		// A rotation or shear can turn a rectangle into a non-rectangle, so the test runs on the
		// transformed shape.
		if (t != null && !t.isIdentity())
			s = t.createTransformedShape(s);
		return convert(s);
	}
}
