package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A painter that lays dots along the path of the mouse, spaced by getSpacing(), on the target
 * image. The stroke shows on the image while it is drawn; when the mouse is released the image
 * gets its old pixels back and the painted image is put in place by an undoable action.
 * <p>
 * With mirroring on, every dot is repeated around the centre of the image: once for each of the
 * segments, turned by a whole turn divided by the number of segments, and, with horizontal
 * mirroring, reflected left to right as well.
 */
public abstract class PathPainter extends Painter {

	/** How the last dots combined with the image. */
	protected PaintMethod paintMethod = PaintMethod.OVERLAY;
	/** The AlphaComposite rule of the last dots. */
	protected int lastOverlayCompositeRule = AlphaComposite.SRC_OVER;
	/** An image that strokes are gathered in before they meet the target, or null when they are painted straight onto it. */
	protected BufferedImage scratchOverlay = null;

	protected boolean mirror = false;
	protected boolean mirrorHorizontal = true;
	protected int segments = 4;

	private VisualImage target;
	private BufferedImage backup;
	private Point2D lastPoint;
	private Point2D strokeStart;
	/** How far along the path the next dot lies, carried from one drag event to the next. */
	private double leftover;
	private boolean changed;

	public PathPainter(ApplicationFrame frame, ScrollablePreview.WorkspaceMode[] modes) {
		super(frame, modes);
	}

	/** The distance between two dots, in image pixels. */
	public abstract double getSpacing();

	/**
	 * Paints one dot at x, y of the image; dx, dy is where the stroke started. Returns the area
	 * painted, in image pixels, or null if nothing was.
	 */
	public abstract Rectangle2D paintDot(double x, double y, BufferedImage image, double dx, double dy, float pressure);

	public boolean isMirroring() {
		return mirror;
	}

	public void setMirroring(boolean b) {
		mirror = b;
	}

	public void setMirrorHorizontal(boolean b) {
		mirrorHorizontal = b;
	}

	public void setSegments(int segments) {
		// At least one segment, so the turn in paintDots never divides by zero.
		this.segments = Math.max(1, segments);
	}

	@Override
	protected void doMousePressed(MouseEvent e) {
		super.doMousePressed(e);
		VisualMember m = getTargetMember();
		// Nothing is set up for a locked member, one that is not an image, or when there is no
		// canvas panel; target stays null and the drag and release do nothing.
		if (!(m instanceof VisualImage) || m.isLocked() || getVCP() == null)
			return;
		target = (VisualImage) m;
		// The old pixels are taken before the first dot, so the release can hand them to
		// commitStroke.
		backup = copyImage(target);
		changed = false;
		leftover = 0;
		strokeStart = toImage(target, e);
		lastPoint = strokeStart;
		// The press paints a dot at once, so a click without a drag still leaves a mark.
		paintDots(strokeStart);
	}

	@Override
	protected void doMouseDragged(MouseEvent e) {
		super.doMouseDragged(e);
		if (target == null)
			return;
		Point2D p = toImage(target, e);
		// The spacing is held at 1 or more; with 0 or less, t would never pass dist and the loop
		// would not end.
		double spacing = Math.max(1, getSpacing());
		double dist = lastPoint.distance(p);
		// t is how far along this segment the next dot falls; leftover is the distance already
		// covered since the last dot, so t is always above 0 and a drag of length 0 paints
		// nothing.
		double t = spacing - leftover;
		while (t <= dist) {
			double f = t / dist;
			paintDots(new Point2D.Double(lastPoint.getX() + (p.getX() - lastPoint.getX()) * f,
					lastPoint.getY() + (p.getY() - lastPoint.getY()) * f));
			t += spacing;
		}
		// Example: spacing 5, leftover 3, dist 12 paints dots at 2, 7 and 12 along the segment,
		// then t is 17 and leftover is 12 - 12 = 0.
		leftover = dist - (t - spacing);
		lastPoint = p;
	}

	/** Paints the dot and its mirror images, and repaints what changed. */
	private void paintDots(Point2D p) {
		BufferedImage image = target.getBufferedImage();
		double cx = image.getWidth() / 2.0;
		double cy = image.getHeight() / 2.0;
		// With mirroring off, only k = 0 runs: the angle is 0 and the dot lands on p itself.
		int count = isMirroring() ? segments : 1;
		Rectangle2D dirty = null;
		for (int k = 0; k < count; k++) {
			// Example: 4 segments turn the dot by 0, 90, 180 and 270 degrees around the centre.
			double angle = 2 * Math.PI * k / count;
			double cos = Math.cos(angle), sin = Math.sin(angle);
			double x = cx + (p.getX() - cx) * cos - (p.getY() - cy) * sin;
			double y = cy + (p.getX() - cx) * sin + (p.getY() - cy) * cos;
			// The pressure passed is always -1.
			dirty = add(dirty, paintDot(x, y, image, strokeStart.getX(), strokeStart.getY(), -1));
			if (isMirroring() && mirrorHorizontal)
				dirty = add(dirty, paintDot(2 * cx - x, y, image, strokeStart.getX(), strokeStart.getY(), -1));
		}
		if (dirty != null) {
			changed = true;
			// the image was edited in place: it drops its stored renderings, so the repaint shows the stroke
			target.setBufferedImage(image);
			getVCP().repaint(toCanvas(target, dirty), 2, false);
		}
	}

	/**
	 * The first rectangle is cloned, so later merges never change a rectangle that paintDot
	 * returned.
	 */
	private static Rectangle2D add(Rectangle2D a, Rectangle2D b) {
		if (b == null)
			return a;
		if (a == null)
			return (Rectangle2D) b.clone();
		a.add(b);
		return a;
	}

	@Override
	protected void doMouseReleased(MouseEvent e) {
		super.doMouseReleased(e);
		if (target == null)
			return;
		// target and backup are cleared before the commit, so any drag or release that follows is
		// ignored until the next press.
		VisualImage vi = target;
		BufferedImage old = backup;
		backup = null;
		target = null;
		commitStroke(vi, old, changed);
	}
}
