package com.t4l.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/**
 * Turns an AWT Image (which may still be loading) into a TYPE_INT_ARGB BufferedImage.
 */
public class ImageLoader {

	/**
	 * Waits for the image's pixels; throws when the image can't be loaded.
	 */
	public static BufferedImage createImage(Image image) throws InterruptedException {
		// An image that is already ARGB is returned as is, not copied.
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_ARGB) {
			return (BufferedImage) image;
		}
		// Width and height of -1 grab the whole image. With forceRGB true, the pixels come back as
		// default-RGB ints.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		// grabPixels blocks until loading ends; it can throw InterruptedException.
		if (!grabber.grabPixels()) throw new RuntimeException("The image could not be loaded.");
		int w = grabber.getWidth(), h = grabber.getHeight();
		// A zero or unknown size counts as a failed load.
		if (w <= 0 || h <= 0) throw new RuntimeException("The image could not be loaded.");
		BufferedImage bi = ImageUtilities.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
		bi.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
		return bi;
	}
}
