package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.raster.paint.Brush;
import com.t4l.raster.paint.VisualBrushFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * The blender tool: blends the colors of the image under the path of the mouse into each other.
 * Its patches have the shape of the first blender in the Blenders media folder, or are round when
 * the folder has none.
 */
public class BlenderPainter extends PatchPainter {

	/** How far, in pixels, the colors blend into each other at each dot. */
	private static final int REACH = 3;

	private BufferedImage blenderMask;
	private boolean blenderRead;

	public BlenderPainter(ApplicationFrame frame) {
		super(frame, ImageBlenderPreview.BLENDER_MODE);
	}

	@Override
	protected BufferedImage getMask() {
		// The folder is read once, even when it has no blender or reading fails; the round mask is
		// then used for good.
		if (!blenderRead) {
			blenderRead = true;
			File[] files = MiscIO.getMediaDirectory("Blenders").listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.isFile() && f.getName().toLowerCase().endsWith(".snippet");
				}
			});
			if (files != null && files.length > 0) {
				// listFiles gives no set order, so the files are sorted before the first is taken.
				Arrays.sort(files, new NaturalFileComparator());
				try {
					VisualBrushFactory blender = new VisualBrushFactory(files[0].toURI().toURL(), files[0].getName(), false, false, -1) {};
					// The blender is drawn at the patch size, SIZE by SIZE.
					Brush brush = blender.createBrush(new Dimension(SIZE, SIZE), Color.black);
					blenderMask = brush.createImage();
					brush.dispose();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return blenderMask != null ? blenderMask : super.getMask();
	}

	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage image, double startX, double startY, float pressure) {
		Rectangle r = getPatchBounds(x, y);
		BufferedImage mask = getMask();
		int w = image.getWidth(), h = image.getHeight();
		// the pixels of the patch and around it; past the edges of the image its edge pixels go on
		int rw = r.width + 2 * REACH, rh = r.height + 2 * REACH;
		// All the pixels around are read before any pixel is written, so a blended pixel never
		// feeds the average of its neighbours in the same dot.
		int[] around = new int[rw * rh];
		for (int j = 0; j < rh; j++)
			for (int i = 0; i < rw; i++)
				around[j * rw + i] = image.getRGB(Math.max(0, Math.min(w - 1, r.x - REACH + i)), Math.max(0, Math.min(h - 1, r.y - REACH + j)));
		// The pixels in each square window: 7 × 7 = 49 for a REACH of 3.
		int n = (2 * REACH + 1) * (2 * REACH + 1);
		for (int j = 0; j < r.height; j++)
			for (int i = 0; i < r.width; i++) {
				double f = (mask.getRGB(i, j) >>> 24) / 255.0;
				// Pixels the mask leaves out, or that lie off the image, are left as they are.
				if (f == 0 || r.x + i < 0 || r.y + j < 0 || r.x + i >= w || r.y + j >= h)
					continue;
				// the average of the pixels around, their colors weighted by their alpha, so that a
				// transparent pixel adds its transparency but no color
				double[] sum = new double[4];
				for (int dy = 0; dy <= 2 * REACH; dy++)
					for (int dx = 0; dx <= 2 * REACH; dx++)
						add(sum, around[(j + dy) * rw + i + dx], 1.0 / n);
				// the pixel takes on the average as far as the mask covers it
				double[] mixed = new double[4];
				// The pixel itself sits REACH in from the window's corner.
				add(mixed, around[(j + REACH) * rw + i + REACH], 1 - f);
				for (int k = 0; k < 4; k++)
					mixed[k] += sum[k] * f;
				int argb = 0;
				// The colors are divided back by the total alpha: averaging opaque red with a
				// clear pixel gives alpha 127.5 and red 255·127.5 / 127.5 = 255, pure red rather
				// than dark red. A total alpha of 0 gives clear black and no division.
				if (mixed[0] > 0)
					argb = (int) Math.round(mixed[0]) << 24 | (int) Math.round(mixed[1] / mixed[0]) << 16
							| (int) Math.round(mixed[2] / mixed[0]) << 8 | (int) Math.round(mixed[3] / mixed[0]);
				image.setRGB(r.x + i, r.y + j, argb);
			}
		// The whole patch area, including any part off the image.
		return r;
	}

	/** Adds the pixel's alpha and its colors times its alpha, at the weight given. */
	private static void add(double[] sum, int argb, double weight) {
		double a = (argb >>> 24) * weight;
		sum[0] += a;
		sum[1] += (argb >> 16 & 0xff) * a;
		sum[2] += (argb >> 8 & 0xff) * a;
		sum[3] += (argb & 0xff) * a;
	}
}
