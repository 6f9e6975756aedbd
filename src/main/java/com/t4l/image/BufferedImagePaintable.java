/*
 * Wraps a BufferedImage as a Paintable, reporting its size and drawing it unscaled at the origin.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Paints an image at the origin.
 */
public class BufferedImagePaintable implements Paintable {
	BufferedImage image;

	public BufferedImagePaintable(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void paint(Graphics g, boolean topleft) {
		// No image observer is needed because a BufferedImage is already fully loaded when drawn.
		g.drawImage(image, 0, 0, null);
	}
}
