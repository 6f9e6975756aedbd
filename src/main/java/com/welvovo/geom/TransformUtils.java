package com.welvovo.geom;

import com.t4l.awt.AffineTransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** The transform helpers under the names the animation code uses. */
public class TransformUtils extends AffineTransformUtils {

	public static AffineTransform createAffineTransform(Rectangle2D src, Rectangle2D dst) {
		// Same arguments and result as the inherited createTransform; only the name differs.
		return createTransform(src, dst);
	}

	/** The transform that maps three points onto three others. */
	public static AffineTransform createAffineTransform(double x1, double y1, double x2, double y2, double x3,
			double y3, double nx1, double ny1, double nx2, double ny2, double nx3, double ny3) {
		// The arguments pass straight through in the same order, source points first, then their
		// targets.
		return createTransform(x1, y1, x2, y2, x3, y3, nx1, ny1, nx2, ny2, nx3, ny3);
	}

	/** The size of the bounds of a d-sized rectangle at the origin after the transform. */
	public static Dimension getTransformedDimension(AffineTransform t, Dimension d) {
		// Only the size of the box is kept, not where it lands. A width of 21.2 is rounded up to
		// 22.
		Rectangle2D r = transform(t, new Rectangle2D.Double(0, 0, d.width, d.height));
		return new Dimension((int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));
	}
}
