package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.visual.VisualImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The goo tool: smudges the image. Each stroke picks up the pixels where it starts and smears them
 * along the path of the mouse, taking on the pixels it passes over as it goes.
 */
public class SmudgePainter extends PatchPainter {

	/** How strongly the pixels carried along cover the ones they pass over. */
	private static final float STRENGTH = .8f;

	private BufferedImage carried;

	public SmudgePainter(ApplicationFrame frame) {
		super(frame, ImageBlenderPreview.SMUDGE_MODE);
	}

	@Override
	protected void strokeStarting(MouseEvent e, VisualImage target) {
		// Clearing this makes the first dot of every stroke pick up pixels rather than paste.
		carried = null;
	}

	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage image, double startX, double startY, float pressure) {
		Rectangle r = getPatchBounds(x, y);
		Rectangle2D painted = null;
		// The first dot only samples the image; nothing is painted there.
		if (carried != null)
			painted = paste(image, carried, -r.x, -r.y, x, y, STRENGTH);
		else
			carried = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = carried.createGraphics();
		g.setComposite(AlphaComposite.Src);
		// The carried pixels are taken again after the paste, so the smear takes on what it passes
		// over. Src replaces them, alpha included, rather than blending.
		g.drawImage(image, -r.x, -r.y, null);
		g.dispose();
		return painted;
	}
}
