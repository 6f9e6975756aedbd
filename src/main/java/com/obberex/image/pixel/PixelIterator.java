package com.obberex.image.pixel;

/**
 * Hands out an image's pixels one row at a time, top row first, each pixel one int in the
 * iterator's type (a BufferedImage TYPE_INT_ constant).
 */
public interface PixelIterator {
	/**
	 * The pixels per row; next writes this many ints, so dest must be at least this long.
	 */
	public int getWidth();

	/**
	 * The number of rows that next hands out, top first.
	 */
	public int getHeight();

	/**
	 * The int format of the pixels: BufferedImage.TYPE_INT_ARGB, TYPE_INT_ARGB_PRE or
	 * TYPE_INT_RGB.
	 */
	public int getType();

	/**
	 * Whether every row has been read.
	 */
	public boolean isDone();

	/**
	 * Reads the next row into dest, starting at index 0.
	 */
	public void next(int[] dest);
}
