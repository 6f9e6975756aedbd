package com.t4l.jmf;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.media.Buffer;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;

/** Turns JMF video buffers of one format into pixels of a BufferedImage. */
public class BufferConverter {
	private final BufferToImage converter;

	public BufferConverter(VideoFormat format) {
		converter = new BufferToImage(format);
	}

	/** Paints the frame held in the buffer into dest, scaled to dest's size. */
	public void loadBufferedImage(Buffer buffer, BufferedImage dest) {
		// A buffer that cannot be turned into an image raises an exception instead of leaving dest
		// unchanged.
		Image image = converter.createImage(buffer);
		if (image == null) throw new IllegalArgumentException("The buffer could not be converted to an image.");
		Graphics2D g = dest.createGraphics();
		// The frame is stretched to dest's size, so its aspect ratio changes when the two differ.
		g.drawImage(image, 0, 0, dest.getWidth(), dest.getHeight(), null);
		g.dispose();
	}
}
