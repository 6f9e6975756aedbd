package com.welvovo.image.transition.swf;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSCurve;
import com.flagstone.transform.FSLine;
import com.flagstone.transform.FSShape;
import com.flagstone.transform.FSShapeStyle;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Converts between Java2D objects, in pixels, and SWF objects, in twips (20 a pixel).
 */
public class FSUtils {
	static final int TWIPS = 20;
	
	
	public static FSColor createFSColor(Color c) {
		return new FSColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}
	
	/**
	 * The same transform in twips (the translation times 20). A null transform gives the
	 * identity.
	 */
	public static FSCoordTransform createFSCoordTransform(AffineTransform t) {
		if (t == null) return new FSCoordTransform();
		// Only the translation needs scaling, since scale and shear are ratios. A 5 pixel move
		// becomes 100 twips.
		float[][] m = new float[][] {
				{ (float) t.getScaleX(), (float) t.getShearX(), (float) t.getTranslateX() * TWIPS },
				{ (float) t.getShearY(), (float) t.getScaleY(), (float) t.getTranslateY() * TWIPS },
				{ 0, 0, 1 } };
		return new FSCoordTransform(m);
	}
	
	/**
	 * The same transform in pixels. A null transform gives the identity.
	 */
	public static AffineTransform createAffineTransform(FSCoordTransform t) {
		if (t == null) return new AffineTransform();
		float[][] m = t.getMatrix();
		// AffineTransform takes m00, m10, m01, m11, m02, m12, column by column, so the rows are
		// read crosswise here.
		return new AffineTransform(m[0][0], m[1][0], m[0][1], m[1][1], m[0][2] / TWIPS, m[1][2] / TWIPS);
	}
	
	/**
	 * Turns a shape's outline into SWF shape records, using fill style 1 and line style 1 (the
	 * first of the styles the shape is defined with). SWF knows only quadratic curves, so cubic
	 * segments are split into two quadratic ones. Every point is turned into twips and rounded,
	 * and records are relative to the previous point, as SWF wants.
	 */
	public static FSShape createFSShape(Shape shape) {
		ArrayList records = new ArrayList();
		// The iterator already scales by 20, so every coordinate below is in twips.
		PathIterator it = shape.getPathIterator(AffineTransform.getScaleInstance(TWIPS, TWIPS));
		float[] c = new float[6];
		// Deltas are taken from the rounded point, so rounding errors don't add up along the path.
		// The exact point is kept for splitting cubics.
		int x = 0, y = 0; // current point (rounded)
		int startX = 0, startY = 0;
		double fx = 0, fy = 0; // current point (exact)
		boolean first = true;
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				x = Math.round(c[0]);
				y = Math.round(c[1]);
				fx = c[0];
				fy = c[1];
				startX = x;
				startY = y;
				// The style numbers 1, 1 go only with the first move; later moves pass 0 for them.
				records.add(first ? new FSShapeStyle(1, 1, 0, x, y) : new FSShapeStyle(0, 0, 0, x, y));
				first = false;
				break;
			case PathIterator.SEG_LINETO: {
				int nx = Math.round(c[0]), ny = Math.round(c[1]);
				// A segment that rounds to zero length is left out.
				if (nx != x || ny != y) records.add(new FSLine(nx - x, ny - y));
				x = nx; y = ny; fx = c[0]; fy = c[1];
				break;
			}
			case PathIterator.SEG_QUADTO: {
				int cx = Math.round(c[0]), cy = Math.round(c[1]);
				int ax = Math.round(c[2]), ay = Math.round(c[3]);
				// The anchor delta is measured from the control point, not from the start, since
				// each delta is from the previous point.
				records.add(new FSCurve(cx - x, cy - y, ax - cx, ay - cy));
				x = ax; y = ay; fx = c[2]; fy = c[3];
				break;
			}
			case PathIterator.SEG_CUBICTO: {
				// split at t=0.5; each half is approximated by one quadratic curve
				double x01 = (fx + c[0]) / 2, y01 = (fy + c[1]) / 2;
				double x12 = (c[0] + c[2]) / 2, y12 = (c[1] + c[3]) / 2;
				double x23 = (c[2] + c[4]) / 2, y23 = (c[3] + c[5]) / 2;
				double xa = (x01 + x12) / 2, ya = (y01 + y12) / 2;
				double xb = (x12 + x23) / 2, yb = (y12 + y23) / 2;
				double mx = (xa + xb) / 2, my = (ya + yb) / 2;
				// quadratic control points of each half
				double q1x = (3 * (x01 + xa) - fx - mx) / 4, q1y = (3 * (y01 + ya) - fy - my) / 4;
				double q2x = (3 * (xb + x23) - mx - c[4]) / 4, q2y = (3 * (yb + y23) - my - c[5]) / 4;
				int c1x = (int) Math.round(q1x), c1y = (int) Math.round(q1y);
				int m1x = (int) Math.round(mx), m1y = (int) Math.round(my);
				int c2x = (int) Math.round(q2x), c2y = (int) Math.round(q2y);
				int ex = Math.round(c[4]), ey = Math.round(c[5]);
				records.add(new FSCurve(c1x - x, c1y - y, m1x - c1x, m1y - c1y));
				records.add(new FSCurve(c2x - m1x, c2y - m1y, ex - c2x, ey - c2y));
				x = ex; y = ey; fx = c[4]; fy = c[5];
				break;
			}
			case PathIterator.SEG_CLOSE:
				if (x != startX || y != startY) records.add(new FSLine(startX - x, startY - y));
				// After a close, the current point is the rounded start, which also seeds fx and
				// fy for a following cubic.
				x = startX; y = startY; fx = x; fy = y;
				break;
			}
			it.next();
		}
		return new FSShape(records);
	}
	
	/**
	 * The bounds of a shape in twips, rounded outwards.
	 */
	public static FSBounds getBounds(Shape shape) {
		// Scaling first and then rounding outward keeps sub-pixel edges: 0.3 to 10.01 pixels gives
		// 6 to 201 twips.
		Rectangle2D r = AffineTransform.getScaleInstance(TWIPS, TWIPS).createTransformedShape(shape).getBounds2D();
		return new FSBounds((int) Math.floor(r.getMinX()), (int) Math.floor(r.getMinY()),
				(int) Math.ceil(r.getMaxX()), (int) Math.ceil(r.getMaxY()));
	}
}
