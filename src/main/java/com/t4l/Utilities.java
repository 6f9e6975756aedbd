package com.t4l;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image helpers used while the program starts.
 */
public class Utilities {
	/** Reads an image fully; returns null if the URL is null or cannot be read. */
	public static BufferedImage loadImage(URL url) {
		if (url == null)
			return null;
		try {
			// ImageIO.read also returns null, without an exception, when no reader knows the
			// format.
			return ImageIO.read(url);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The image as a BufferedImage with alpha (the image itself if it already is a BufferedImage). */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null)
			return null;
		// The image is returned itself, not copied, and it may have no alpha.
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// ImageIcon waits until the image is loaded, so its size is known.
		ImageIcon icon = new ImageIcon(image);
		// At least 1, because BufferedImage rejects sizes below 1 and ImageIcon reports -1 for an
		// image that did not load. Such an image becomes an empty 1x1 image.
		int w = Math.max(1, icon.getIconWidth());
		int h = Math.max(1, icon.getIconHeight());
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();
		return bi;
	}
}
