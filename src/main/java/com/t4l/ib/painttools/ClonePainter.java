package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The clone tool: an Alt-click picks the source point on the image, and each stroke then copies
 * the pixels around the source, as they were when the stroke started, along the path of the mouse.
 * A stroke starts copying at the source point and keeps the same distance to it.
 */
public class ClonePainter extends PatchPainter {

	private Point2D source;
	private int dx, dy;

	public ClonePainter(ApplicationFrame frame) {
		super(frame, ImageBlenderPreview.CLONE_MODE);
	}

	@Override
	protected void doMousePressed(MouseEvent e) {
		// An Alt-press only picks the source: it starts no stroke and leaves text editing as it
		// is.
		if (e.isAltDown()) {
			VisualMember m = getTargetMember();
			if (m instanceof VisualImage && getVCP() != null)
				source = toImage((VisualImage) m, e);
			return;
		}
		// No stroke starts until a source is picked; strokeStarting reads source.
		if (source != null)
			super.doMousePressed(e);
	}

	@Override
	protected void strokeStarting(MouseEvent e, VisualImage target) {
		Point2D p = toImage(target, e);
		// Source 100,50 and a press at 130,40 give dx −30 and dy 10, kept for the whole stroke.
		dx = (int) Math.round(source.getX() - p.getX());
		dy = (int) Math.round(source.getY() - p.getY());
	}

	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage image, double startX, double startY, float pressure) {
		// Copies from the snapshot, so pixels already cloned in this stroke are not cloned again.
		return paste(image, snapshot, dx, dy, x, y, 1);
	}
}
