package com.obberex.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/** Clips shapes to rectangles. */
public class Clipper {
	/** The part of the shape inside the rectangle. */
	public static Shape clipToRect(Shape s, Rectangle2D r) {
		return clipToRect(s, null, r);
	}

	/** The part of the shape, after the transform (which may be null), inside the rectangle. */
	public static Shape clipToRect(Shape s, AffineTransform t, Rectangle2D r) {
		Area a = new Area(s);
		// Transforms the Area built from s, so the caller's shape is left as it is.
		if (t != null && !t.isIdentity())
			a.transform(t);
		// Skips the intersection when the shape already lies inside the rectangle.
		if (r.contains(a.getBounds2D()))
			return a;
		a.intersect(new Area(r));
		return a;
	}
}
