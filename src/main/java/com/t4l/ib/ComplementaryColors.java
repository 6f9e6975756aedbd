package com.t4l.ib;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.BufferedImage;

/**
 * Six colors that go with a color: its complement, the two colors beside the complement, the two
 * colors a third of the way round the color wheel, and a lighter complement.
 */
public class ComplementaryColors {

	/** Colors that go with the paint; a paint that is not a color gives null entries. */
	public static Paint[] get(Paint paint) {
		Paint[] result = new Paint[6];
		if (!(paint instanceof Color))
			return result;
		Color c = (Color) paint;
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		// Hue turns: the complement, the complement moved 30 degrees (1/12 of a turn) each way,
		// and the colors 120 and 240 degrees round.
		float[] turns = { 0.5f, 0.5f - 1 / 12f, 0.5f + 1 / 12f, 1 / 3f, 2 / 3f };
		for (int i = 0; i < turns.length; i++)
			result[i] = Color.getHSBColor((hsb[0] + turns[i]) % 1f, hsb[1], hsb[2]);
		// Lighter complement: half the saturation, and brightness moved halfway to 1, so 0.6
		// becomes 0.8.
		result[5] = Color.getHSBColor((hsb[0] + 0.5f) % 1f, hsb[1] * 0.5f, Math.min(1f, hsb[2] * 0.5f + 0.5f));
		return result;
	}

	/** Colors that go with the average color of the image; no image gives null entries. */
	public static Paint[] get(BufferedImage image) {
		if (image == null)
			return new Paint[6];
		long r = 0, g = 0, b = 0, n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				// Fully transparent pixels are left out of the average; an image with no other
				// pixels gives null entries.
				if ((argb >>> 24) == 0)
					continue;
				r += (argb >> 16) & 0xff;
				g += (argb >> 8) & 0xff;
				b += argb & 0xff;
				n++;
			}
		}
		if (n == 0)
			return new Paint[6];
		return get(new Color((int) (r / n), (int) (g / n), (int) (b / n)));
	}
}
