package com.t4l.visual.action;

import com.t4l.io.FileManager;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stores the change between two versions of part of a picture as per-channel differences, so
 * the change can be applied again (add) or taken back (subtract) on the picture itself. Areas
 * that did not change compress to almost nothing.
 */
class ContrastImage {

	/**
	 * Writes the difference between the area of the source and the same-sized newArea of the new
	 * image to a temp file.
	 */
	static File write(BufferedImage source, BufferedImage newImage, Rectangle area, Rectangle newArea,
			boolean deleteOnExit) throws IOException {
		File file = FileManager.createTempFile(-1, null, "contrast", "dat", deleteOnExit);
		// Deflated, so areas that did not change, whose differences are all zero, take almost no
		// space.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(
				new FileOutputStream(file))));
		try {
			// Layout: width, height, then width*height ints row by row. apply reads this back in
			// the same order.
			out.writeInt(area.width);
			out.writeInt(area.height);
			int[] oldRow = new int[area.width];
			int[] newRow = new int[area.width];
			for (int y = 0; y < area.height; y++) {
				// Works one row at a time, so only two rows are held in memory whatever the area's
				// height.
				source.getRGB(area.x, area.y + y, area.width, 1, oldRow, 0, area.width);
				newImage.getRGB(newArea.x, newArea.y + y, area.width, 1, newRow, 0, area.width);
				// Stores new - old, so adding it to the old pixels gives the new ones and
				// subtracting it from the new pixels gives back the old.
				for (int x = 0; x < area.width; x++)
					out.writeInt(difference(newRow[x], oldRow[x]));
			}
		} finally {
			out.close();
		}
		return file;
	}

	/** Applies the stored change to the area of the picture. */
	static void add(BufferedImage bi, File file, Rectangle area) throws IOException {
		apply(bi, file, area, true);
	}

	/** Takes the stored change back from the area of the picture. */
	static void subtract(BufferedImage bi, File file, Rectangle area) throws IOException {
		apply(bi, file, area, false);
	}

	private static void apply(BufferedImage bi, File file, Rectangle area, boolean add) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(
				new FileInputStream(file))));
		try {
			// The size comes from the file; area supplies only the position, so it must match the
			// region that was written.
			int w = in.readInt();
			int h = in.readInt();
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				bi.getRGB(area.x, area.y + y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					int d = in.readInt();
					// Each channel, alpha included, wraps on its own. For example, red 0x10 with
					// stored difference 0xF5 gives 0x105, kept as 0x05.
					row[x] = add ? sum(row[x], d) : difference(row[x], d);
				}
				bi.setRGB(area.x, area.y + y, w, 1, row, 0, w);
			}
		} finally {
			in.close();
		}
	}

	/** Channel by channel a - b, modulo 256. */
	private static int difference(int a, int b) {
		int r = 0;
		for (int shift = 0; shift < 32; shift += 8)
			r |= ((((a >>> shift) & 0xff) - ((b >>> shift) & 0xff)) & 0xff) << shift;
		return r;
	}

	/** Channel by channel a + b, modulo 256. */
	private static int sum(int a, int b) {
		int r = 0;
		for (int shift = 0; shift < 32; shift += 8)
			r |= ((((a >>> shift) & 0xff) + ((b >>> shift) & 0xff)) & 0xff) << shift;
		return r;
	}
}
