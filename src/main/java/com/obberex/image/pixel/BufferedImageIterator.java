package com.obberex.image.pixel;

import java.awt.image.BufferedImage;

/**
 * Builds and reads BufferedImages row by row.
 */
public class BufferedImageIterator implements PixelIterator {
	/**
	 * The image this iterator reads rows from; it is never written to here.
	 */
	final BufferedImage image;
	int row = 0;

	public BufferedImageIterator(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() { return image.getWidth(); }
	public int getHeight() { return image.getHeight(); }
	/**
	 * getRGB always returns pixels in the default non-premultiplied ARGB model, whatever the
	 * image's own type.
	 */
	public int getType() { return BufferedImage.TYPE_INT_ARGB; }
	public boolean isDone() { return row >= image.getHeight(); }

	public void next(int[] dest) {
		// Reads one full-width row and advances; the call must not be made once isDone is true.
		image.getRGB(0, row++, image.getWidth(), 1, dest, 0, image.getWidth());
	}

	/**
	 * Reads every row of the iterator into an image of its size and type: dest when it fits
	 * (same size, TYPE_INT_ARGB), else a new one.
	 */
	public static BufferedImage create(PixelIterator iter, BufferedImage dest) {
		int w = iter.getWidth(), h = iter.getHeight();
		// setRGB expects default ARGB ints, so other pixel types are converted first.
		if (iter.getType() != BufferedImage.TYPE_INT_ARGB) iter = new IntARGBConverter(iter);
		if (dest == null || dest.getWidth() != w || dest.getHeight() != h || dest.getType() != BufferedImage.TYPE_INT_ARGB) {
			dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		int[] row = new int[w];
		// Stops early if the iterator runs out; rows not reached are left as dest already had
		// them.
		for (int y = 0; y < h && !iter.isDone(); y++) {
			iter.next(row);
			dest.setRGB(0, y, w, 1, row, 0, w);
		}
		return dest;
	}
}
