// Stand-in for the Java 2D "goodies" of the GLF graphics library (not served by any Maven registry): a small working replacement that hands the work to java.awt.
package com.sun.glf.goodies;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

/**
 * A linear gradient through several colors from start to end. intervals[i] is the relative
 * length of the band between colors[i] and colors[i+1]. A cyclic gradient repeats back and forth
 * beyond its ends; otherwise the end colors continue. The optional transform maps the gradient's
 * space to user space. Painting is done by java.awt.LinearGradientPaint.
 */
public class GradientPaintExt implements MiscAWT.TransformablePaint, Serializable {
	private final Point2D start, end;
	private final float[] intervals;
	private final Color[] colors;
	private final boolean cyclic;
	private final AffineTransform transform;
	private transient Paint paint;

	public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors) {
		this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, false, null);
	}

	public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors, boolean cyclic,
			AffineTransform transform) {
		this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, cyclic, transform);
	}

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors) {
		this(start, end, intervals, colors, false, null);
	}

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic) {
		this(start, end, intervals, colors, cyclic, null);
	}

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic,
			AffineTransform transform) {
		if (colors == null || colors.length == 0) throw new IllegalArgumentException("A gradient needs at least one color.");
		this.start = (Point2D) start.clone();
		this.end = (Point2D) end.clone();
		this.intervals = intervals == null ? null : intervals.clone();
		this.colors = colors.clone();
		this.cyclic = cyclic;
		this.transform = transform == null ? null : new AffineTransform(transform);
	}

	public Point2D getStart() {
		return (Point2D) start.clone();
	}

	public Point2D getEnd() {
		return (Point2D) end.clone();
	}

	public float[] getIntervals() {
		return intervals == null ? null : intervals.clone();
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public boolean isCyclic() {
		return cyclic;
	}

	/** The transform from gradient space to user space, or null for none. */
	public AffineTransform getTransform() {
		return transform == null ? null : new AffineTransform(transform);
	}

	public Paint transform(AffineTransform t) {
		AffineTransform n = new AffineTransform(t);
		if (transform != null) n.concatenate(transform);
		return new GradientPaintExt(start, end, intervals, colors, cyclic, n);
	}

	private synchronized Paint getPaint() {
		if (paint == null) {
			GradientStops stops = new GradientStops(colors, intervals);
			if (start.equals(end)) {
				paint = stops.colors[stops.colors.length - 1];
			} else {
				paint = new LinearGradientPaint(start, end, stops.fractions, stops.colors,
						cyclic ? MultipleGradientPaint.CycleMethod.REFLECT : MultipleGradientPaint.CycleMethod.NO_CYCLE,
						MultipleGradientPaint.ColorSpaceType.SRGB, transform == null ? new AffineTransform() : transform);
			}
		}
		return paint;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return getPaint().createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return getPaint().getTransparency();
	}

	public String toString() {
		return "GradientPaintExt[ " + start + ", " + end + ", " + colors.length + " colors, cyclic=" + cyclic + "]";
	}
}
