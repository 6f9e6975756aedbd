package com.t4l.awt;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects the colors of images and picks a palette of a few colors that represents them
 * (median cut over 5-bit-per-channel color counts).
 */
public class ColorReducer {
	/** Counts of each 15-bit color. */
	private final int[] counts = new int[32768];

	private int[] palette = new int[0];

	/** Adds the opaque-enough pixels of the image to the counts. */
	public void addImage(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int c = row[x];
				// Pixels with alpha below 128 are not counted.
				if ((c >>> 24) < 128)
					continue;
				// Keeps the top 5 bits of each channel, laid out as rrrrrgggggbbbbb: 0xff8040
				// gives 31<<10 | 16<<5 | 8.
				counts[((c >> 9) & 0x7c00) | ((c >> 6) & 0x3e0) | ((c >> 3) & 0x1f)]++;
			}
		}
	}

	/** Picks at most n colors. */
	public void reduceTo(int n) {
		ArrayList<int[]> boxes = new ArrayList<int[]>();
		int used = 0;
		int[] all = new int[32768];
		for (int a = 0; a < 32768; a++) {
			if (counts[a] > 0)
				all[used++] = a;
		}
		// With no counted colors, the palette is just opaque black.
		if (used == 0) {
			palette = new int[] { 0xff000000 };
			return;
		}
		boxes.add(Arrays.copyOf(all, used));
		while (boxes.size() < n) {
			// split the box with the widest channel range
			int best = -1, bestRange = 0, bestShift = 0;
			for (int b = 0; b < boxes.size(); b++) {
				int[] box = boxes.get(b);
				if (box.length < 2)
					continue;
				for (int shift = 0; shift <= 10; shift += 5) {
					int min = 31, max = 0;
					for (int c : box) {
						int v = (c >> shift) & 31;
						min = Math.min(min, v);
						max = Math.max(max, v);
					}
					// Strict > means a box whose colors share one value in every channel is never
					// split. When all boxes are like that, best stays -1 and splitting stops
					// early.
					if (max - min > bestRange) {
						bestRange = max - min;
						best = b;
						bestShift = shift;
					}
				}
			}
			if (best < 0)
				break;
			final int shift = bestShift;
			int[] box = boxes.remove(best);
			Integer[] sorted = new Integer[box.length];
			for (int a = 0; a < box.length; a++)
				sorted[a] = box[a];
			Arrays.sort(sorted, (c1, c2) -> ((c1 >> shift) & 31) - ((c2 >> shift) & 31));
			long total = 0;
			for (int c : box)
				total += counts[c];
			long half = 0;
			int cut = 1;
			// Cuts once the first part holds at least half the pixel count. The loop stops one
			// short of the end, so both parts get at least one color.
			for (int a = 0; a < sorted.length - 1; a++) {
				half += counts[sorted[a]];
				cut = a + 1;
				if (half * 2 >= total)
					break;
			}
			int[] b1 = new int[cut], b2 = new int[sorted.length - cut];
			for (int a = 0; a < sorted.length; a++) {
				if (a < cut)
					b1[a] = sorted[a];
				else
					b2[a - cut] = sorted[a];
			}
			boxes.add(b1);
			boxes.add(b2);
		}
		palette = new int[boxes.size()];
		for (int b = 0; b < boxes.size(); b++) {
			long r = 0, g = 0, bl = 0, total = 0;
			for (int c : boxes.get(b)) {
				long k = counts[c];
				// Expands 5-bit channels back to 0..255: 31 gives 255, 16 gives 131.
				r += k * (((c >> 10) & 31) * 255 / 31);
				g += k * (((c >> 5) & 31) * 255 / 31);
				bl += k * ((c & 31) * 255 / 31);
				total += k;
			}
			// Each entry is the count-weighted mean of its box. total is above 0 because every box
			// holds only counted colors.
			palette[b] = 0xff000000 | (int) (r / total) << 16 | (int) (g / total) << 8 | (int) (bl / total);
		}
	}

	/**
	 * The palette as a color model.
	 * @param transparent whether an extra, fully transparent entry is added (the palette must
	 * then have been reduced to at most 255 colors to fit in 8 bits).
	 */
	public IndexColorModel getIndexColorModel(boolean transparent) {
		// Capped at 256 entries. The transparent entry comes last and is left all zero.
		int size = Math.min(256, palette.length + (transparent ? 1 : 0));
		byte[] r = new byte[size], g = new byte[size], b = new byte[size], a = new byte[size];
		int colors = transparent ? size - 1 : size;
		for (int i = 0; i < colors; i++) {
			r[i] = (byte) (palette[i] >> 16);
			g[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
			a[i] = (byte) 255;
		}
		// Smallest depth that holds size entries: 5 entries need 3 bits, and 1 entry gets 1 bit.
		int bits = 1;
		while ((1 << bits) < size)
			bits++;
		return new IndexColorModel(bits, size, r, g, b, a);
	}
}
