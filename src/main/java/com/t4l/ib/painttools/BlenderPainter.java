package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.raster.paint.Brush;
import com.t4l.raster.paint.VisualBrushFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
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
		if (!blenderRead) {
			blenderRead = true;
			File[] files = MiscIO.getMediaDirectory("Blenders").listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.isFile() && f.getName().toLowerCase().endsWith(".snippet");
				}
			});
			if (files != null && files.length > 0) {
				Arrays.sort(files, new NaturalFileComparator());
				try {
					VisualBrushFactory blender = new VisualBrushFactory(files[0].toURI().toURL(), files[0].getName(), false, false, -1) {};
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
		r.grow(REACH, REACH);
		BufferedImage region = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = region.createGraphics();
		g.drawImage(image, -r.x, -r.y, null);
		g.dispose();
		int n = 2 * REACH + 1;
		float[] weights = new float[n * n];
		Arrays.fill(weights, 1f / weights.length);
		BufferedImage blended = new ConvolveOp(new Kernel(n, n, weights), ConvolveOp.EDGE_NO_OP, null).filter(region, null);
		return paste(image, blended, -r.x, -r.y, x, y, 1);
	}
}
