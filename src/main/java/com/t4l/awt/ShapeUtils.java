/*
 * Compares, measures and reverses shapes by walking their PathIterator segments. shapesEqual steps
 * two iterators in lockstep, checking segment types and only the coordinates that count says each
 * type carries. isClockwise sums shoelace terms over the flattened first subpath. reverse buffers
 * each subpath and hands it to appendReversed, which emits the segments back to front into a new
 * GeneralPath.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

/** Compares, measures and reverses shapes. */
public class ShapeUtils {

	/** Whether the two shapes have the same path segments (with the same winding rule). */
	public static boolean shapesEqual(Shape s1, Shape s2) {
		if (s1 == s2)
			return true;
		if (s1 == null || s2 == null)
			return false;
		PathIterator i1 = s1.getPathIterator(null), i2 = s2.getPathIterator(null);
		if (i1.getWindingRule() != i2.getWindingRule())
			return false;
		double[] c1 = new double[6], c2 = new double[6];
		while (!i1.isDone() && !i2.isDone()) {
			int k1 = i1.currentSegment(c1), k2 = i2.currentSegment(c2);
			if (k1 != k2)
				return false;
			for (int a = 0; a < count(k1); a++) {
				// The 1e-6 tolerance lets two paths whose coordinates differ only by rounding
				// still count as equal.
				if (Math.abs(c1[a] - c2[a]) > 1e-6)
					return false;
			}
			i1.next();
			i2.next();
		}
		// If only one iterator is done, the other shape has extra segments, so they differ.
		return i1.isDone() && i2.isDone();
	}

	private static int count(int segmentType) {
		switch (segmentType) {
		case PathIterator.SEG_MOVETO:
		case PathIterator.SEG_LINETO:
			return 2;
		case PathIterator.SEG_QUADTO:
			return 4;
		case PathIterator.SEG_CUBICTO:
			return 6;
		default:
			// SEG_CLOSE carries no coordinates, so two closes compare equal without a coordinate
			// check.
			return 0;
		}
	}

	/**
	 * Whether the first subpath of the shape turns clockwise on screen (y pointing down), judged
	 * from the signed area of its flattened outline.
	 */
	public static boolean isClockwise(Shape s) {
		PathIterator i = s.getPathIterator(null, .5);
		double[] c = new double[6];
		double area = 0, startX = 0, startY = 0, lastX = 0, lastY = 0;
		boolean started = false;
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				if (started)
					break;
				started = true;
				startX = lastX = c[0];
				startY = lastY = c[1];
			} else if (k == PathIterator.SEG_LINETO) {
				area += lastX * c[1] - c[0] * lastY;
				lastX = c[0];
				lastY = c[1];
			}
			i.next();
		}
		// Adds the edge back to the start, even when the path has no SEG_CLOSE. For example, the
		// square (0,0),(1,0),(1,1),(0,1) sums 0+1+1+0 = 2, which is positive, so it is clockwise
		// with y pointing down.
		area += lastX * startY - startX * lastY;
		return area > 0;
	}

	/** The shape (after the optional transform) with every subpath running the other way. */
	public static Shape reverse(Shape s, AffineTransform t) {
		PathIterator i = s.getPathIterator(t);
		GeneralPath result = new GeneralPath(i.getWindingRule());
		ArrayList<double[]> sub = new ArrayList<double[]>(); // {type, coords...}
		boolean closed = false;
		double[] c = new double[6];
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			// A new moveTo flushes the buffered subpath before a new one starts.
			if (k == PathIterator.SEG_MOVETO && sub.size() > 0) {
				appendReversed(result, sub, closed);
				sub.clear();
				closed = false;
			}
			if (k == PathIterator.SEG_CLOSE) {
				closed = true;
			} else {
				double[] e = new double[7];
				e[0] = k;
				System.arraycopy(c, 0, e, 1, 6);
				sub.add(e);
			}
			i.next();
		}
		if (sub.size() > 0)
			appendReversed(result, sub, closed);
		return result;
	}

	private static void appendReversed(GeneralPath p, ArrayList<double[]> sub, boolean closed) {
		// the end point of each segment
		int n = sub.size();
		double[] endX = new double[n], endY = new double[n];
		for (int a = 0; a < n; a++) {
			double[] e = sub.get(a);
			int m = count((int) e[0]);
			// e[0] holds the type, so the end point sits at e[m-1],e[m]: e[1],e[2] for a line,
			// e[5],e[6] for a cubic.
			endX[a] = e[m - 1];
			endY[a] = e[m];
		}
		// Starts at the end of the last segment; each segment a is then drawn back to the end of
		// segment a-1.
		p.moveTo((float) endX[n - 1], (float) endY[n - 1]);
		for (int a = n - 1; a >= 1; a--) {
			double[] e = sub.get(a);
			int k = (int) e[0];
			if (k == PathIterator.SEG_LINETO || k == PathIterator.SEG_MOVETO) {
				p.lineTo((float) endX[a - 1], (float) endY[a - 1]);
			} else if (k == PathIterator.SEG_QUADTO) {
				p.quadTo((float) e[1], (float) e[2], (float) endX[a - 1], (float) endY[a - 1]);
			} else if (k == PathIterator.SEG_CUBICTO) {
				// Reversing a cubic also swaps the order of its two control points.
				p.curveTo((float) e[3], (float) e[4], (float) e[1], (float) e[2], (float) endX[a - 1],
						(float) endY[a - 1]);
			}
		}
		if (closed)
			p.closePath();
	}
}
