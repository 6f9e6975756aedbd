// Stand-in for the Java 2D "goodies" of the GLF graphics library (not served by any Maven registry): a small working replacement that hands the work to java.awt.
package com.sun.glf.goodies;

import java.awt.Color;

/** Turns colors and band lengths into the strictly increasing stops java.awt gradients need. */
final class GradientStops {
	final float[] fractions;
	final Color[] colors;

	/**
	 * intervals[i] is the relative length of the band from colors[i] to colors[i+1]; when the
	 * count does not match, the bands are equal. One color is painted flat.
	 */
	GradientStops(Color[] colors, float[] intervals) {
		if (colors == null || colors.length == 0) throw new IllegalArgumentException("A gradient needs at least one color.");
		if (colors.length == 1) colors = new Color[] { colors[0], colors[0] };
		int n = colors.length;
		float sum = 0;
		boolean ok = intervals != null && intervals.length == n - 1;
		if (ok) {
			for (int i = 0; i < n - 1; i++) {
				if (intervals[i] < 0) ok = false;
				else sum += intervals[i];
			}
			if (sum <= 0) ok = false;
		}
		float[] f = new float[n];
		float pos = 0;
		for (int i = 1; i < n; i++) {
			pos += ok ? intervals[i - 1] / sum : 1f / (n - 1);
			f[i] = Math.min(pos, 1);
		}
		f[n - 1] = 1;
		// java.awt wants each stop strictly after the one before: nudge equal stops apart.
		float step = 1e-5f;
		for (int i = 1; i < n; i++) {
			if (f[i] <= f[i - 1]) f[i] = f[i - 1] + step;
		}
		if (f[n - 1] > 1) {
			for (int i = n - 1; i > 0; i--) {
				f[i] = Math.min(f[i], 1 - (n - 1 - i) * step);
			}
		}
		this.fractions = f;
		this.colors = colors;
	}
}
