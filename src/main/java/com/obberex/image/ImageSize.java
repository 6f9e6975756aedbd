package com.obberex.image;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image from its header, without decoding its pixels.
 */
public class ImageSize {

	/**
	 * @throws IOException when the data isn't an image javax.imageio knows
	 */
	public static Dimension get(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			// The resources are closed in separate finally blocks, innermost first, even when
			// reading fails.
			ImageInputStream iis = ImageIO.createImageInputStream(in);
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (!readers.hasNext()) throw new IOException("Unknown image format: " + url);
				// The first reader that claims the format is used; any others are ignored.
				ImageReader reader = readers.next();
				try {
					// Seek-forward-only and ignore-metadata let the reader read just the header of
					// image 0.
					reader.setInput(iis, true, true);
					return new Dimension(reader.getWidth(0), reader.getHeight(0));
				} finally {
					reader.dispose();
				}
			} finally {
				iis.close();
			}
		} finally {
			in.close();
		}
	}
}
