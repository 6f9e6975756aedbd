package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A gradient through several colors. intervals[i] is the relative length of the band between
 * colors[i] and colors[i+1]. Subclasses say where each point lies along the gradient (0 to 1).
 * The optional transform maps the gradient's own space to user space.
 */
abstract class AbstractGradientPaint implements MiscAWT.TransformablePaint, java.io.Serializable {
	protected final Color[] colors;

	protected final float[] intervals;

	protected final AffineTransform transform;

	/** Cumulative stop positions, normalized to 0..1 (one per color). */
	private final float[] stops;

	AbstractGradientPaint(Color[] colors, float[] intervals, AffineTransform transform) {
		if (colors == null || colors.length < 1)
			throw new IllegalArgumentException("A gradient needs at least one color.");
		this.colors = colors.clone();
		// A missing or mismatched intervals array becomes equal bands: three colors give {0.5,
		// 0.5}. With one color it is empty.
		if (intervals == null || intervals.length != colors.length - 1) {
			intervals = new float[Math.max(0, colors.length - 1)];
			for (int a = 0; a < intervals.length; a++)
				intervals[a] = 1f / intervals.length;
		}
		this.intervals = intervals.clone();
		this.transform = transform == null ? null : new AffineTransform(transform);
		// Stops are running sums of the intervals divided by their total: intervals {1, 3} give
		// stops {0, 0.25, 1}.
		stops = new float[colors.length];
		float sum = 0;
		for (int a = 0; a < this.intervals.length; a++)
			sum += this.intervals[a];
		float f = 0;
		for (int a = 1; a < colors.length; a++) {
			// If every interval is zero, the bands are spread evenly instead. With one color this
			// loop never runs, so there is no division by zero.
			f += sum > 0 ? this.intervals[a - 1] / sum : 1f / this.intervals.length;
			stops[a] = f;
		}
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getIntervals() {
		return intervals.clone();
	}

	/** The transform from gradient space to user space, or null for none. */
	public AffineTransform getTransform() {
		return transform == null ? null : new AffineTransform(transform);
	}

	/** The transform after t is applied on top of this gradient's transform. */
	protected AffineTransform concatenated(AffineTransform t) {
		AffineTransform n = new AffineTransform(t);
		if (transform != null)
			n.concatenate(transform);
		return n;
	}

	/** Where (x, y), in gradient space, lies along the gradient; values outside 0..1 are clamped. */
	protected abstract double getFraction(double x, double y);

	/** The ARGB color at the fraction f. */
	protected int getRGB(double f) {
		if (f <= 0 || colors.length == 1)
			return colors[0].getRGB();
		if (f >= 1)
			return colors[colors.length - 1].getRGB();
		// Finds the first stop at or past f. i stays between 1 and the last index, so i - 1 is
		// always valid.
		int i = 1;
		while (i < stops.length - 1 && stops[i] < f)
			i++;
		float span = stops[i] - stops[i - 1];
		// A zero-length band jumps straight to the next color instead of dividing by zero.
		float k = span <= 0 ? 1 : (float) ((f - stops[i - 1]) / span);
		int c1 = colors[i - 1].getRGB(), c2 = colors[i].getRGB();
		int a = mix(c1 >>> 24, c2 >>> 24, k);
		int r = mix((c1 >> 16) & 0xff, (c2 >> 16) & 0xff, k);
		int g = mix((c1 >> 8) & 0xff, (c2 >> 8) & 0xff, k);
		int b = mix(c1 & 0xff, c2 & 0xff, k);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int mix(int v1, int v2, float k) {
		// Rounds to the nearest value: mixing 0 and 255 at k = 0.5 gives 128.
		return (int) (v1 + (v2 - v1) * k + .5f);
	}

	public int getTransparency() {
		for (int a = 0; a < colors.length; a++) {
			if (colors[a].getAlpha() != 255)
				return TRANSLUCENT;
		}
		return OPAQUE;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		// User-to-device xform comes after this gradient's own transform. Its inverse takes each
		// device pixel back into gradient space.
		AffineTransform t = new AffineTransform(xform);
		if (transform != null)
			t.concatenate(transform);
		final AffineTransform inverse;
		try {
			inverse = t.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException("The gradient transform cannot be inverted.");
		}
		// Non-premultiplied ARGB, the same layout getRGB() builds.
		final ColorModel model = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000);
		return new PaintContext() {
			public void dispose() {
			}

			public ColorModel getColorModel() {
				return model;
			}

			public Raster getRaster(int x, int y, int w, int h) {
				WritableRaster raster = model.createCompatibleWritableRaster(w, h);
				int[] row = new int[w];
				double[] pt = new double[2];
				for (int j = 0; j < h; j++) {
					for (int i = 0; i < w; i++) {
						// Each pixel is sampled at its center.
						pt[0] = x + i + .5;
						pt[1] = y + j + .5;
						inverse.transform(pt, 0, pt, 0, 1);
						row[i] = getRGB(getFraction(pt[0], pt[1]));
					}
					raster.setDataElements(0, j, w, 1, row);
				}
				return raster;
			}
		};
	}
}
