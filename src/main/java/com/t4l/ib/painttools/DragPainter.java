package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A painter that draws one figure from the point where the mouse was pressed to where it is now,
 * on the target image: a line, a gradient or a shape. While the mouse is dragged the figure shows
 * on the image in place of the last one; when the mouse is released the image gets its old pixels
 * back and the painted image is put in place by an undoable action.
 */
public abstract class DragPainter extends Painter {

	private VisualImage target;
	private BufferedImage backup;
	private Point2D start;
	/** The area of the image the figure covers now, in image pixels, or null. */
	private Rectangle painted;

	public DragPainter(ApplicationFrame frame, ScrollablePreview.WorkspaceMode mode) {
		super(frame, new ScrollablePreview.WorkspaceMode[] { mode });
	}

	/**
	 * Paints the figure from start to end, both in image pixels, on the image. Returns the area
	 * painted, or null if nothing was.
	 */
	protected abstract Rectangle2D paintFigure(Graphics2D g, BufferedImage image, Point2D start, Point2D end);

	/** How many image pixels one canvas unit of the target image covers. */
	protected double getImageScale() {
		Rectangle2D b = target.getBounds();
		// A target of zero width on the canvas counts as scale 1, to avoid dividing by zero.
		return b.getWidth() == 0 ? 1 : target.getBufferedImage().getWidth() / b.getWidth();
	}

	@Override
	protected void doMousePressed(MouseEvent e) {
		super.doMousePressed(e);
		VisualMember m = getTargetMember();
		// Such a press starts nothing: target stays null, and dragging and releasing do nothing.
		if (!(m instanceof VisualImage) || m.isLocked() || getVCP() == null)
			return;
		target = (VisualImage) m;
		// A pooled copy; doMouseReleased hands it to commitStroke, which checks it back in.
		backup = copyImage(target);
		start = toImage(target, e);
		painted = null;
	}

	@Override
	protected void doMouseDragged(MouseEvent e) {
		super.doMouseDragged(e);
		if (target != null)
			paintTo(toImage(target, e));
	}

	/** Puts the figure from the start to this point on the image in place of the last one. */
	private void paintTo(Point2D end) {
		BufferedImage image = target.getBufferedImage();
		Rectangle old = painted;
		Graphics2D g = image.createGraphics();
		if (old != null) {
			// Src puts the backup's pixels back as they were, alpha and all, instead of blending
			// them over the last figure.
			g.setComposite(AlphaComposite.Src);
			g.drawImage(backup.getSubimage(old.x, old.y, old.width, old.height), old.x, old.y, null);
		}
		g.setComposite(AlphaComposite.SrcOver);
		setQuality(g, 2);
		Rectangle2D r = paintFigure(g, image, start, end);
		g.dispose();
		// Clipped to the image, since the next drag takes this area from the backup with
		// getSubimage.
		painted = r == null ? null : r.getBounds().intersection(new Rectangle(image.getWidth(), image.getHeight()));
		if (painted != null && painted.isEmpty())
			painted = null;
		// Repaints the old area as well as the new one, so a figure that shrinks or moves leaves
		// no trail.
		Rectangle dirty = old;
		if (painted != null)
			dirty = dirty == null ? painted : dirty.union(painted);
		if (dirty != null)
			getVCP().repaint(toCanvas(target, dirty), 2, false);
	}

	@Override
	protected void doMouseReleased(MouseEvent e) {
		super.doMouseReleased(e);
		if (target == null)
			return;
		paintTo(toImage(target, e));
		VisualImage vi = target;
		BufferedImage old = backup;
		// The fields are cleared before the commit, so no later event can reach the backup once it
		// is back in the pool.
		backup = null;
		target = null;
		commitStroke(vi, old, painted != null);
	}
}
