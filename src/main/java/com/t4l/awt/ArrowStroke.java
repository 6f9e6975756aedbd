package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;

/** Draws a path with another stroke and adds arrow heads at its start, end, or both. */
public class ArrowStroke implements HasInnerStroke, Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ARROW_START = 1;

	public static final int ARROW_END = 2;

	public static final int ARROW_BOTH = 3;

	protected final int type;

	/** The size of the arrow heads, in line widths. */
	protected final float scale;

	protected Stroke inner;

	public ArrowStroke(float width, int type) {
		this(type, new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
	}

	public ArrowStroke(float width, int type, float[] dash, float dashPhase) {
		this(type, new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, dashPhase));
	}

	public ArrowStroke(int type, Stroke inner) {
		this(type, 3, inner);
	}

	public ArrowStroke(int type, float scale, Stroke inner) {
		this.type = type;
		this.scale = scale;
		this.inner = inner;
	}

	public int getType() {
		return type;
	}

	public Stroke getInnerStroke() {
		return inner;
	}

	public void setInnerStroke(Stroke s) {
		inner = s;
	}

	/**
	 * The inner stroke object is shared with the copy.
	 */
	public HasInnerStroke cloneStroke() {
		return new ArrowStroke(type, scale, inner);
	}

	public float getLineWidth() {
		return StyledStroke.getLineWidth(inner);
	}

	public Shape createStrokedShape(Shape s) {
		ArrayList<double[]> pts = new ArrayList<double[]>();
		// Flattened with flatness 0.25, so curves become line segments whose points give the arrow
		// direction.
		PathIterator i = s.getPathIterator(null, .25);
		double[] c = new double[6];
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO && pts.size() > 0)
				break; // arrows go on the first subpath
			// Close segments carry no point; the closing edge back to the start is not added.
			if (k != PathIterator.SEG_CLOSE)
				pts.add(new double[] { c[0], c[1] });
			i.next();
		}
		Area area = new Area(inner.createStrokedShape(s));
		// A head is scale line widths long, and at least scale units for thin lines: width 2 with
		// scale 3 gives 6.
		float size = Math.max(1, getLineWidth()) * scale;
		// A first subpath with fewer than two points gets no heads.
		if (pts.size() >= 2) {
			if ((type & ARROW_START) != 0)
				area.add(new Area(head(pts, true, size)));
			if ((type & ARROW_END) != 0)
				area.add(new Area(head(pts, false, size)));
		}
		return area;
	}

	/** A triangle with its tip at the start/end of the path, pointing away from the path. */
	private static Shape head(ArrayList<double[]> pts, boolean start, float size) {
		double[] tip = start ? pts.get(0) : pts.get(pts.size() - 1);
		double[] from = null;
		// the direction comes from the first point at least size/2 away, so tiny end segments don't skew it
		for (int a = 1; a < pts.size(); a++) {
			double[] p = start ? pts.get(a) : pts.get(pts.size() - 1 - a);
			from = p;
			if (Math.hypot(p[0] - tip[0], p[1] - tip[1]) >= size / 2)
				break;
		}
		// from is set because head() is only called with two or more points. If every point lies
		// on the tip, len is 0 and an empty shape is returned.
		double len = Math.hypot(tip[0] - from[0], tip[1] - from[1]);
		GeneralPath p = new GeneralPath();
		if (len == 0)
			return p;
		double ux = (tip[0] - from[0]) / len, uy = (tip[1] - from[1]) / len;
		// (bx, by) is the middle of the base, size back from the tip. The corners lie size/2 to
		// either side along the normal (-uy, ux).
		double bx = tip[0] - ux * size, by = tip[1] - uy * size;
		p.moveTo((float) tip[0], (float) tip[1]);
		p.lineTo((float) (bx - uy * size / 2), (float) (by + ux * size / 2));
		p.lineTo((float) (bx + uy * size / 2), (float) (by - ux * size / 2));
		p.closePath();
		return p;
	}
}
