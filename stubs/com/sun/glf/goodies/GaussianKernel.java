// Stand-in for the Java 2D "goodies" of the GLF graphics library (not served by any Maven registry): a small working replacement that hands the work to java.awt.
package com.sun.glf.goodies;

import java.awt.image.Kernel;

/**
 * A square Gaussian blur kernel, width pixels across, whose values add up to 1. The standard
 * deviation is a sixth of the width, so the kernel covers three deviations each side.
 */
public class GaussianKernel extends Kernel {
	private final float[] line;

	public GaussianKernel(int width) {
		this(width, line(width));
	}

	private GaussianKernel(int width, float[] line) {
		super(width, width, outer(line));
		this.line = line;
	}

	private static float[] line(int width) {
		if (width < 1) throw new IllegalArgumentException("The kernel width must be at least 1: " + width);
		double sigma = Math.max(width / 6.0, 0.5);
		double center = (width - 1) / 2.0;
		float[] v = new float[width];
		double sum = 0;
		for (int i = 0; i < width; i++) {
			double d = i - center;
			v[i] = (float) Math.exp(-d * d / (2 * sigma * sigma));
			sum += v[i];
		}
		for (int i = 0; i < width; i++) v[i] /= sum;
		return v;
	}

	private static float[] outer(float[] line) {
		int n = line.length;
		float[] data = new float[n * n];
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
				data[y * n + x] = line[x] * line[y];
		return data;
	}

	/**
	 * The same blur as two one-dimensional kernels: [0] is horizontal (width x 1) and [1] vertical
	 * (1 x width). Applying both in turn equals applying this kernel.
	 */
	public Kernel[] separateKernel() {
		return new Kernel[] { new Kernel(line.length, 1, line.clone()), new Kernel(1, line.length, line.clone()) };
	}
}
