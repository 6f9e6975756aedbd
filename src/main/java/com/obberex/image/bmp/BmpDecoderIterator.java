package com.obberex.image.bmp;

import com.obberex.image.pixel.BufferedImageIterator;
import com.obberex.image.pixel.PixelIterator;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decodes a BMP image (with javax.imageio's BMP reader) and hands out its pixels.
 */
public class BmpDecoderIterator {

	/**
	 * @throws IOException when the data isn't a readable BMP image
	 */
	public static PixelIterator get(InputStream in) throws IOException {
		// ImageIO.read returns null when no reader accepts the data, and it leaves the stream open
		// for the caller to close.
		BufferedImage bi = ImageIO.read(in);
		if (bi == null) throw new IOException("The data is not a readable BMP image.");
		return new BufferedImageIterator(bi);
	}
}
