/*
 * Grabs all of an AWT Image's pixels at once with PixelGrabber, waiting until the image loads,
 * then hands them out one row at a time. get builds the iterator from the grabbed array, and next
 * copies each row from that array and advances row.
 */
package com.obberex.image.pixel;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/**
 * Reads any AWT Image (waiting for it to load) and hands out its pixels.
 */
public class GenericImageSinglePassIterator implements PixelIterator {
	final int width, height, type;
	final int[] pixels;
	int row = 0;

	GenericImageSinglePassIterator(int width, int height, int type, int[] pixels) {
		this.width = width;
		this.height = height;
		this.type = type;
		this.pixels = pixels;
	}

	/**
	 * @param type TYPE_INT_ARGB or TYPE_INT_RGB (alpha dropped)
	 * @throws RuntimeException when the image can't be loaded
	 */
	public static GenericImageSinglePassIterator get(Image image, int type) {
		// A width and height of -1 ask for the whole image, and true asks for default-RGB ints,
		// which is why the pixel array can be cast to int[].
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (!grabber.grabPixels()) throw new RuntimeException("The image could not be loaded.");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		int w = grabber.getWidth(), h = grabber.getHeight();
		if (w <= 0 || h <= 0) throw new RuntimeException("The image could not be loaded.");
		int[] px = (int[]) grabber.getPixels();
		if (type == BufferedImage.TYPE_INT_RGB) {
			// Clearing the top byte drops alpha, so 0x80ff0000 becomes 0x00ff0000.
			for (int i = 0; i < px.length; i++) px[i] &= 0xffffff;
		} else {
			type = BufferedImage.TYPE_INT_ARGB;
		}
		return new GenericImageSinglePassIterator(w, h, type, px);
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getType() { return type; }
	public boolean isDone() { return row >= height; }

	public void next(int[] dest) {
		System.arraycopy(pixels, row++ * width, dest, 0, width);
	}
}
