package com.obberex.image.pixel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Good quality image scaling. Shrinking by more than half is done in halving steps, each
 * bilinear, so every source pixel counts (a single bilinear step would skip pixels).
 */
public class Scaling {

	/**
	 * The largest size with the source's proportions that fits in max (it may be larger than
	 * the source).
	 */
	public static Dimension scaleDimensionsProportionally(Dimension source, Dimension max) {
		// For example, a 400 x 300 source in a 200 x 200 max gives sx 0.5 and sy 0.667. The
		// smaller, 0.5, yields 200 x 150.
		double sx = max.getWidth() / source.getWidth();
		double sy = max.getHeight() / source.getHeight();
		double s = Math.min(sx, sy);
		// At least 1 pixel, so a thin source keeps a visible side.
		int w = Math.max(1, (int) Math.round(source.getWidth() * s));
		int h = Math.max(1, (int) Math.round(source.getHeight() * s));
		// Clamps any rounding overshoot so the result never exceeds max.
		return new Dimension(Math.min(w, max.width), Math.min(h, max.height));
	}

	/**
	 * A new TYPE_INT_ARGB image of the given size showing the source stretched to fill it.
	 */
	public static BufferedImage scale(BufferedImage source, int width, int height) {
		// BufferedImage rejects sizes of zero or less, so each side is at least 1.
		BufferedImage dest = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		scale(source, dest);
		return dest;
	}

	/**
	 * A new image of the largest size with the source's proportions that fits in width x
	 * height.
	 */
	public static BufferedImage scaleProportionally(BufferedImage source, int width, int height) {
		Dimension d = scaleDimensionsProportionally(new Dimension(source.getWidth(), source.getHeight()), new Dimension(width, height));
		return scale(source, d.width, d.height);
	}

	/**
	 * Reads the image at the url and scales it to the size, in an image of the given type;
	 * null when the data isn't an image javax.imageio reads. A read error is thrown as a
	 * RuntimeException.
	 */
	public static BufferedImage scale(URL url, int type, Dimension size) {
		BufferedImage source;
		try {
			InputStream in = url.openStream();
			try {
				source = ImageIO.read(in);
			} finally {
				// The stream is closed even when ImageIO.read throws.
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// ImageIO.read returns null when no registered reader recognizes the data.
		if (source == null) return null;
		BufferedImage dest = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), type);
		scale(source, dest);
		return dest;
	}

	/**
	 * Draws the source stretched over the whole of dest, replacing what dest held.
	 */
	public static void scale(BufferedImage source, BufferedImage dest) {
		int dw = dest.getWidth(), dh = dest.getHeight();
		BufferedImage current = source;
		int cw = source.getWidth(), ch = source.getHeight();
		// halve while the image is more than twice the target size
		while (cw / 2 >= dw || ch / 2 >= dh) {
			// An axis already within twice its target keeps its size while the other halves; the
			// max stops either dropping below the target.
			int nw = Math.max(dw, cw / 2 >= dw ? cw / 2 : cw);
			int nh = Math.max(dh, ch / 2 >= dh ? ch / 2 : ch);
			// The intermediate images are ARGB so transparency survives each step.
			BufferedImage half = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
			draw(current, half, nw, nh);
			current = half;
			cw = nw;
			ch = nh;
		}
		Graphics2D g = dest.createGraphics();
		// Src replaces dest's pixels, alpha included, instead of blending over them.
		g.setComposite(java.awt.AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(current, 0, 0, dw, dh, null);
		g.dispose();
	}

	private static void draw(BufferedImage src, BufferedImage dst, int w, int h) {
		Graphics2D g = dst.createGraphics();
		g.setComposite(java.awt.AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
	}
}
