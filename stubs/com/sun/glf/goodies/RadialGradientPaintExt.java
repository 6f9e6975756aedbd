// Stand-in for the Java 2D "goodies" of the GLF graphics library (not served by any Maven registry): a small working replacement that hands the work to java.awt.
package com.sun.glf.goodies;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

/**
 * A gradient in ellipses filling the bounds: the first color is at the center and the last on
 * the ellipse that fits the bounds, continuing outside it. intervals[i] is the relative length of
 * the band between colors[i] and colors[i+1]. The optional transform maps the gradient's space to
 * user space. Painting is done by java.awt.RadialGradientPaint.
 */
public class RadialGradientPaintExt implements MiscAWT.TransformablePaint, Serializable {
	private final Rectangle2D bounds;
	private final Color[] colors;
	private final float[] intervals;
	private final AffineTransform transform;
	private transient Paint paint;

	public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals) {
		this(bounds, colors, intervals, null);
	}

	public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals, AffineTransform transform) {
		if (colors == null || colors.length == 0) throw new IllegalArgumentException("A gradient needs at least one color.");
		this.bounds = (Rectangle2D) bounds.clone();
		this.colors = colors.clone();
		this.intervals = intervals == null ? null : intervals.clone();
		this.transform = transform == null ? null : new AffineTransform(transform);
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getIntervals() {
		return intervals == null ? null : intervals.clone();
	}

	/** The transform from gradient space to user space, or null for none. */
	public AffineTransform getTransform() {
		return transform == null ? null : new AffineTransform(transform);
	}

	public Paint transform(AffineTransform t) {
		AffineTransform n = new AffineTransform(t);
		if (transform != null) n.concatenate(transform);
		return new RadialGradientPaintExt(bounds, colors, intervals, n);
	}

	private synchronized Paint getPaint() {
		if (paint == null) {
			GradientStops stops = new GradientStops(colors, intervals);
			double w = bounds.getWidth(), h = bounds.getHeight();
			if (w <= 0 || h <= 0) {
				paint = stops.colors[stops.colors.length - 1];
			} else {
				// A circle of radius w/2 about the center, squeezed vertically to the bounds' height.
				double cx = bounds.getCenterX(), cy = bounds.getCenterY();
				AffineTransform t = transform == null ? new AffineTransform() : new AffineTransform(transform);
				t.translate(cx, cy);
				t.scale(1, h / w);
				t.translate(-cx, -cy);
				Point2D center = new Point2D.Double(cx, cy);
				paint = new RadialGradientPaint(center, (float) (w / 2), center, stops.fractions, stops.colors,
						MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, t);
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
		return "RadialGradientPaintExt[ " + bounds + ", " + colors.length + " colors]";
	}
}
