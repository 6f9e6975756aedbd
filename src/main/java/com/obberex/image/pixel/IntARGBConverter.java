/*
 * Wraps another PixelIterator and rewrites each row it reads into plain ARGB from RGB,
 * premultiplied ARGB or BGR. Any other source type passes through unchanged.
 */
package com.obberex.image.pixel;

import java.awt.image.BufferedImage;

/**
 * Converts the pixels of another iterator to TYPE_INT_ARGB.
 */
public class IntARGBConverter implements PixelIterator {
	final PixelIterator source;

	public IntARGBConverter(PixelIterator source) {
		this.source = source;
	}

	public int getWidth() { return source.getWidth(); }
	public int getHeight() { return source.getHeight(); }
	public int getType() { return BufferedImage.TYPE_INT_ARGB; }
	public boolean isDone() { return source.isDone(); }

	public void next(int[] dest) {
		source.next(dest);
		int w = getWidth();
		switch (source.getType()) {
		case BufferedImage.TYPE_INT_RGB:
			for (int i = 0; i < w; i++) dest[i] |= 0xff000000;
			break;
		case BufferedImage.TYPE_INT_ARGB_PRE:
			for (int i = 0; i < w; i++) {
				int p = dest[i], a = p >>> 24;
				// Fully transparent or fully opaque pixels need no unpremultiplying, and skipping
				// a == 0 also avoids dividing by zero.
				if (a == 0 || a == 255) continue;
				// With a = 128, premultiplied red 64 gives 64*255/128 = 127, and min caps the
				// result at 255.
				int r = Math.min(255, ((p >> 16) & 0xff) * 255 / a);
				int g = Math.min(255, ((p >> 8) & 0xff) * 255 / a);
				int b = Math.min(255, (p & 0xff) * 255 / a);
				dest[i] = (a << 24) | (r << 16) | (g << 8) | b;
			}
			break;
		case BufferedImage.TYPE_INT_BGR:
			for (int i = 0; i < w; i++) {
				int p = dest[i];
				// Swaps the low and high bytes and makes the pixel opaque, so BGR 0x0000ff becomes
				// 0xffff0000.
				dest[i] = 0xff000000 | ((p & 0xff) << 16) | (p & 0xff00) | ((p >> 16) & 0xff);
			}
			break;
		default:
			break;
		}
	}
}
