package com.t4l.qt;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.util.RawEncodedImage;

/** Copies pixels between a 32-bit QuickTime graphics world and a Java image. */
public class QTImage {
	private final QDGraphics gworld;
	private final BufferedImage image;

	public QTImage(Dimension size, QDGraphics gworld) {
		this.gworld = gworld;
		// TYPE_INT_RGB, so the top byte of each pixel read from the world is dropped.
		this.image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Reads the graphics world's current pixels into this object's image and returns it. A
	 * QuickTime failure is passed on as an IllegalStateException.
	 */
	public BufferedImage getImage() {
		try {
			return readImage();
		} catch (QTException e) {
			throw new IllegalStateException(e);
		}
	}

	private BufferedImage readImage() throws QTException {
		PixMap pixMap = gworld.getPixMap();
		RawEncodedImage data = pixMap.getPixelData();
		// Rows may be padded, so each row starts at a multiple of getRowBytes counted in 4-byte
		// ints: 1284 row bytes give 321 ints per row for a 320-pixel width.
		int rowInts = pixMap.getRowBytes() / 4;
		int w = image.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < image.getHeight(); y++) {
			// Only the first w ints of each row are copied, skipping the padding.
			data.copyToArray(y * rowInts, row, 0, w);
			image.setRGB(0, y, w, 1, row, 0, w);
		}
		return image;
	}

	/**
	 * Copies an image into a 32-bit graphics world, making a new world when the given one is null.
	 * The caller must use the world returned.
	 */
	public static QDGraphics paintImageInGWorld(BufferedImage image, QDGraphics gw) throws QTException {
		int w = image.getWidth();
		int h = image.getHeight();
		// A world passed in must be at least the image's size, since rows are written without
		// checking.
		if (gw == null) {
			gw = new QDGraphics(32, new quicktime.qd.QDRect(w, h));
		}
		PixMap pixMap = gw.getPixMap();
		RawEncodedImage data = pixMap.getPixelData();
		int rowInts = pixMap.getRowBytes() / 4;
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			image.getRGB(0, y, w, 1, row, 0, w);
			data.copyFromArray(y * rowInts, row, 0, w);
		}
		return gw;
	}
}
