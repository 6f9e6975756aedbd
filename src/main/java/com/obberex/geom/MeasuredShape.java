package com.obberex.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;

/** A path measured along its length, so points can be found by their distance from the start. */
public class MeasuredShape implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<double[]> segments = new ArrayList<double[]>(); // x1, y1, x2, y2, length

	private final double distance;

	private final double moveToX, moveToY;

	public MeasuredShape(Shape s) {
		// Flatness 0.5 turns curves into line segments, so lengths are measured along those
		// chords.
		PathIterator i = s.getPathIterator(null, .5);
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0, sum = 0;
		boolean first = true;
		double mx = 0, my = 0;
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				// A move starts a new subpath and adds no length. Only the first move sets moveToX
				// and moveToY.
				startX = lastX = c[0];
				startY = lastY = c[1];
				if (first) {
					mx = c[0];
					my = c[1];
					first = false;
				}
			} else {
				// A close adds a segment back to the subpath's start, so its length counts too.
				double x = k == PathIterator.SEG_CLOSE ? startX : c[0];
				double y = k == PathIterator.SEG_CLOSE ? startY : c[1];
				double len = Math.hypot(x - lastX, y - lastY);
				segments.add(new double[] { lastX, lastY, x, y, len });
				sum += len;
				lastX = x;
				lastY = y;
			}
			i.next();
		}
		distance = sum;
		moveToX = mx;
		moveToY = my;
	}

	/** The length of the path. */
	public double getDistance() {
		return distance;
	}

	/** The length of the path as it was given. */
	public double getOriginalDistance() {
		return distance;
	}

	/** The x of the path's first point. */
	public double getMoveToX() {
		return moveToX;
	}

	public double getMoveToY() {
		return moveToY;
	}

	/** The point the given distance along the path (clamped to the ends), stored in dest. */
	public Point2D getPoint(double d, Point2D dest) {
		if (dest == null)
			dest = new Point2D.Double();
		if (segments.size() == 0) {
			dest.setLocation(moveToX, moveToY);
			return dest;
		}
		if (d <= 0) {
			double[] s = segments.get(0);
			dest.setLocation(s[0], s[1]);
			return dest;
		}
		// The gap between subpaths is not a segment, so the point jumps across it.
		for (double[] s : segments) {
			// d has been reduced by each segment passed, so here it is the distance into this one.
			// With segments of 3 and 4, d = 5 lands 2 into the second, halfway along it.
			if (d <= s[4]) {
				// A zero-length segment gives fraction 0 instead of dividing by zero.
				double f = s[4] == 0 ? 0 : d / s[4];
				dest.setLocation(s[0] + (s[2] - s[0]) * f, s[1] + (s[3] - s[1]) * f);
				return dest;
			}
			d -= s[4];
		}
		// A distance past the total length returns the path's end point.
		double[] s = segments.get(segments.size() - 1);
		dest.setLocation(s[2], s[3]);
		return dest;
	}
}
