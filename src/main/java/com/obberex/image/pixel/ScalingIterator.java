package com.obberex.image.pixel;

import java.awt.image.BufferedImage;

/**
 * Shrinks the image of another iterator to a smaller size as its rows go by: each output
 * pixel is the average (weighted by alpha) of the source pixels it covers.
 */
public class ScalingIterator implements PixelIterator {
	/**
	 * Always delivers ARGB rows, so next can unpack the channels directly.
	 */
	final PixelIterator source;
	final int width, height;
	final int[] srcRow;
	// sums for the output row being built
	final double[] sa, sr, sg, sb, sw;
	/**
	 * srcY counts the source rows consumed and outY the output rows produced.
	 */
	int srcY = 0, outY = 0;

	ScalingIterator(PixelIterator source, int width, int height) {
		this.source = source.getType() == BufferedImage.TYPE_INT_ARGB ? source : new IntARGBConverter(source);
		this.width = width;
		this.height = height;
		// The converter keeps the source's width, so this buffer fits either.
		srcRow = new int[source.getWidth()];
		sa = new double[width]; sr = new double[width]; sg = new double[width]; sb = new double[width]; sw = new double[width];
	}

	/**
	 * The iterator scaled to width x height (which should not be larger than the source).
	 */
	public static PixelIterator get(PixelIterator source, int width, int height) {
		return new ScalingIterator(source, Math.max(1, width), Math.max(1, height));
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getType() { return BufferedImage.TYPE_INT_ARGB; }
	public boolean isDone() { return outY >= height; }

	public void next(int[] dest) {
		int sh = source.getHeight(), swidth = source.getWidth();
		// The sums start at zero for every output row.
		java.util.Arrays.fill(sa, 0); java.util.Arrays.fill(sr, 0); java.util.Arrays.fill(sg, 0);
		java.util.Arrays.fill(sb, 0); java.util.Arrays.fill(sw, 0);
		// the source rows that fall in this output row
		int lastY = (int) Math.ceil((double) (outY + 1) * sh / height);
		while (srcY < lastY && !source.isDone()) {
			source.next(srcRow);
			srcY++;
			for (int x = 0; x < swidth; x++) {
				// Maps a source column to its output column; long keeps x * width from
				// overflowing. For example, 10 columns into 4 map x 9 to 36 / 10 = 3.
				int ox = Math.min(width - 1, (int) ((long) x * width / swidth));
				int p = srcRow[x];
				double a = p >>> 24;
				sa[ox] += a;
				// Color is weighted by alpha so transparent pixels add no color, then divided by
				// the summed alpha.
				sr[ox] += ((p >> 16) & 0xff) * a;
				sg[ox] += ((p >> 8) & 0xff) * a;
				sb[ox] += (p & 0xff) * a;
				// Every covered pixel counts toward the alpha average, transparent ones included.
				sw[ox] += 1;
			}
		}
		for (int x = 0; x < width; x++) {
			// A column with no source pixels, or only transparent ones, comes out as 0. This also
			// avoids dividing by zero.
			if (sw[x] == 0 || sa[x] == 0) {
				dest[x] = 0;
				continue;
			}
			int a = (int) Math.round(sa[x] / sw[x]);
			int r = (int) Math.round(sr[x] / sa[x]);
			int g = (int) Math.round(sg[x] / sa[x]);
			int b = (int) Math.round(sb[x] / sa[x]);
			dest[x] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		outY++;
	}
}
