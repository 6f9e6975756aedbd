package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A vectorizer for clicked polygons: the points are joined by straight lines, or by curves when
 * the smoothness (0 to 1) is above 0. A last point on the first one closes the polygon.
 */
public class PolygonVectorizer extends Vectorizer {
	private static final long serialVersionUID = 1L;

	protected float smoothness;

	public PolygonVectorizer(float smoothness) {
		this.smoothness = smoothness;
	}

	public float getSmoothness() {
		return smoothness;
	}

	public synchronized Shape getShape() {
		GeneralPath p = new GeneralPath();
		int n = points.size();
		if (n == 0)
			return p;
		Point2D.Float first = points.get(0);
		// A last point within .5 of the first closes the path. That point is then dropped, and a %
		// count brings the final segment back to the first point.
		boolean closed = n > 2 && points.get(n - 1).distance(first) < .5;
		int count = closed ? n - 1 : n;
		p.moveTo(first.x, first.y);
		for (int a = 1; a < count + (closed ? 1 : 0); a++) {
			Point2D.Float prev = points.get(a - 1), cur = points.get(a % count);
			if (smoothness <= 0) {
				p.lineTo(cur.x, cur.y);
			} else {
				// Neighbours are clamped at the ends. k is the control-point offset: smoothness .6
				// gives k = .2 of the neighbour-to-neighbour span.
				Point2D.Float before = points.get(Math.max(0, a - 2));
				Point2D.Float after = points.get(Math.min(count - 1, a + 1) % count);
				float k = smoothness / 3;
				p.curveTo(prev.x + (cur.x - before.x) * k, prev.y + (cur.y - before.y) * k,
						cur.x - (after.x - prev.x) * k, cur.y - (after.y - prev.y) * k, cur.x, cur.y);
			}
		}
		if (closed)
			p.closePath();
		return p;
	}
}
