package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * A freehand vectorizer: points closer than a pixel to the previous kept point are skipped and
 * the rest are joined by a smooth curve (quadratic segments through the midpoints).
 */
public class SimpleVectorizer extends Vectorizer {
	private static final long serialVersionUID = 1L;

	public SimpleVectorizer() {
	}

	/** Reads the points from text: x and y numbers, separated by white space. */
	public SimpleVectorizer(InputStream in) throws IOException {
		// Numbers are read in pairs until the first token that is not a number, including end of
		// input. An x without a y throws.
		StreamTokenizer t = new StreamTokenizer(new InputStreamReader(in, "UTF-8"));
		t.parseNumbers();
		while (true) {
			if (t.nextToken() != StreamTokenizer.TT_NUMBER)
				break;
			float x = (float) t.nval;
			if (t.nextToken() != StreamTokenizer.TT_NUMBER)
				throw new IOException("A point of the vectorizer data has no y coordinate.");
			points.add(new Point2D.Float(x, (float) t.nval));
			// The text carries no times, so every point gets time 0.
			times.add(0L);
		}
	}

	public synchronized Shape getShape() {
		GeneralPath p = new GeneralPath();
		if (points.size() == 0)
			return p;
		java.util.ArrayList<Point2D.Float> kept = new java.util.ArrayList<Point2D.Float>();
		for (Point2D.Float q : points) {
			// Distance is measured from the last kept point, not the last raw one. A slow drag of
			// small steps still keeps a point about every pixel.
			if (kept.size() == 0 || kept.get(kept.size() - 1).distance(q) >= 1)
				kept.add(q);
		}
		Point2D.Float last = points.get(points.size() - 1);
		// The last kept point is replaced by the last input point, so the curve ends where the
		// input did. A single kept point is left as it is.
		if (kept.get(kept.size() - 1) != last && kept.size() > 1)
			kept.set(kept.size() - 1, last);
		Point2D.Float first = kept.get(0);
		p.moveTo(first.x, first.y);
		if (kept.size() == 1) {
			// A lone point still gets a zero-length line, so the path has a segment to draw.
			p.lineTo(first.x, first.y);
			return p;
		}
		if (kept.size() == 2) {
			p.lineTo(kept.get(1).x, kept.get(1).y);
			return p;
		}
		for (int a = 1; a < kept.size() - 1; a++) {
			Point2D.Float c = kept.get(a), n = kept.get(a + 1);
			// Each point is a control point and the curve passes through the midpoints. For the
			// points (0,0),(2,0),(2,2),(4,2), this gives quadTo((2,0),(2,1)), then
			// quadTo((2,2),(4,2)), because the last segment ends on the final point.
			float mx = (c.x + n.x) / 2, my = (c.y + n.y) / 2;
			if (a == kept.size() - 2) {
				mx = n.x;
				my = n.y;
			}
			p.quadTo(c.x, c.y, mx, my);
		}
		return p;
	}
}
