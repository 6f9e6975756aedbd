/*
 * Builds a wavy outline of a path and strokes it with a BasicStroke. createStrokedShape flattens
 * the path, cuts each straight piece into short steps and pushes each step sideways by a sine of
 * the distance travelled, then hands the resulting polyline to a BasicStroke built from the stored
 * width, cap, join and dashes.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/** A stroke that draws the path as a wavy line: a sine wave of the given length and amplitude along it. */
public class WaveStroke extends StyledStroke {
	private static final long serialVersionUID = 1L;

	protected final float waveLength, waveAmplitude, dashPhase;

	protected final int endCap, lineJoin;

	protected final float[] dashArray;

	public WaveStroke(float width, float waveLength, float waveAmplitude) {
		this(width, waveLength, waveAmplitude, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	public WaveStroke(float width, float waveLength, float waveAmplitude, int endCap, int lineJoin) {
		this(width, waveLength, waveAmplitude, endCap, lineJoin, null, 0);
	}

	public WaveStroke(float width, float waveLength, float waveAmplitude, int endCap, int lineJoin,
			float[] dashArray, float dashPhase) {
		super(width);
		this.waveLength = waveLength;
		this.waveAmplitude = waveAmplitude;
		this.endCap = endCap;
		this.lineJoin = lineJoin;
		// The dash array is copied in and copied out by getDashArray, so callers cannot change it
		// afterwards.
		this.dashArray = dashArray == null ? null : dashArray.clone();
		this.dashPhase = dashPhase;
	}

	public float getWaveLength() {
		return waveLength;
	}

	public float getWaveAmplitude() {
		return waveAmplitude;
	}

	public int getEndCap() {
		return endCap;
	}

	public int getLineJoin() {
		return lineJoin;
	}

	public float[] getDashArray() {
		return dashArray == null ? null : dashArray.clone();
	}

	public float getDashPhase() {
		return dashPhase;
	}

	public Shape createStrokedShape(Shape s) {
		GeneralPath wave = new GeneralPath();
		// A flatness of 0.25 turns curves into line segments, so the loop below only has to handle
		// straight pieces.
		PathIterator i = s.getPathIterator(null, .25);
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0, distance = 0;
		// Sample spacing: 16 samples per wavelength, but never closer than 0.5. For example, a
		// waveLength of 20 gives a step of 1.25, so a segment of length 10 is cut into ceil(10 /
		// 1.25) = 8 pieces.
		double step = Math.max(.5, waveLength / 16);
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				startX = lastX = c[0];
				startY = lastY = c[1];
				// Each subpath starts its wave at phase zero.
				distance = 0;
				wave.moveTo((float) lastX, (float) lastY);
			} else {
				// A close segment runs back to the start of the subpath.
				double x = k == PathIterator.SEG_CLOSE ? startX : c[0];
				double y = k == PathIterator.SEG_CLOSE ? startY : c[1];
				double len = Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
				// Zero-length segments are skipped, which also keeps the division below from being
				// by zero.
				if (len > 0) {
					double ux = (x - lastX) / len, uy = (y - lastY) / len;
					int n = (int) Math.ceil(len / step);
					for (int a = 1; a <= n; a++) {
						double d = len * a / n;
						// The offset swings between plus and minus half the amplitude, so the wave
						// is waveAmplitude wide from peak to peak. Its phase uses the distance
						// along the whole subpath, so the wave carries on smoothly across corners.
						double off = waveAmplitude / 2 * Math.sin(2 * Math.PI * (distance + d) / waveLength);
						// (-uy, ux) is the unit normal of the segment, so the point is moved
						// sideways from the straight line by off.
						wave.lineTo((float) (lastX + ux * d - uy * off), (float) (lastY + uy * d + ux * off));
					}
					distance += len;
				}
				lastX = x;
				lastY = y;
			}
			i.next();
		}
		// A miter limit of 10 is used. Dashes apply to the wavy line, not to the original path.
		BasicStroke b = new BasicStroke(width, endCap, lineJoin, 10, dashArray, dashPhase);
		return b.createStrokedShape(wave);
	}
}
