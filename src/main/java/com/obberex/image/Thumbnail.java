package com.obberex.image;

import com.obberex.image.pixel.Scaling;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Scales images to fit a thumbnail size, keeping their proportions.
 */
public class Thumbnail {

	/**
	 * Same as scale(image, size, false).
	 */
	public static BufferedImage scale(BufferedImage image, Dimension size) {
		return scale(image, size, false);
	}

	/**
	 * Returns the image scaled to fit in size. A smaller image is enlarged only when
	 * allowEnlarging is true; otherwise it is returned as it is.
	 */
	public static BufferedImage scale(BufferedImage image, Dimension size, boolean allowEnlarging) {
		// A null image gives null.
		if (image == null) return null;
		// An image that already fits is returned itself, not a copy, so the caller shares it.
		if (!allowEnlarging && image.getWidth() <= size.width && image.getHeight() <= size.height) return image;
		Dimension d = Scaling.scaleDimensionsProportionally(new Dimension(image.getWidth(), image.getHeight()), size);
		return Scaling.scale(image, d.width, d.height);
	}
}
