package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A painter whose dots are round patches of pixels taken from an image, such as the pixels of the
 * target image as they were when the stroke started.
 */
public abstract class PatchPainter extends PathPainter {

	/** The width of a patch, in image pixels. */
	public static final int SIZE = 24;

	/**
	 * Shared by all patch painters and made on first use.
	 */
	private static BufferedImage roundMask;

	/** The target image's pixels as they were when the stroke started, or null between strokes. */
	protected BufferedImage snapshot;

	public PatchPainter(ApplicationFrame frame, ScrollablePreview.WorkspaceMode mode) {
		super(frame, new ScrollablePreview.WorkspaceMode[] { mode });
	}

	@Override
	public double getSpacing() {
		// A dot every 4 pixels for a 24-pixel patch, so each pixel along the path is covered by
		// several dots.
		return SIZE / 6.0;
	}

	/** Called when the mouse is pressed on the image to start a stroke, before its first dot. */
	protected void strokeStarting(MouseEvent e, VisualImage target) {
	}

	/** The area of a patch centred on x, y. */
	protected Rectangle getPatchBounds(double x, double y) {
		BufferedImage mask = getMask();
		int w = mask.getWidth(), h = mask.getHeight();
		// Centred on the mask's own size, so a mask that is not SIZE wide still centres: x 100 and
		// width 24 give a left edge of 88.
		return new Rectangle((int) Math.round(x - w / 2.0), (int) Math.round(y - h / 2.0), w, h);
	}

	@Override
	protected void doMousePressed(MouseEvent e) {
		VisualMember m = getTargetMember();
		// For any other target no snapshot is taken and strokeStarting is not called, so snapshot
		// stays null.
		if (m instanceof VisualImage && !m.isLocked() && getVCP() != null) {
			// The snapshot is taken before strokeStarting, which may read it.
			snapshot = copyImage((VisualImage) m);
			strokeStarting(e, (VisualImage) m);
		}
		super.doMousePressed(e);
	}

	@Override
	protected void doMouseReleased(MouseEvent e) {
		super.doMouseReleased(e);
		// The snapshot goes back to the pool when the stroke ends.
		if (snapshot != null)
			ImageUtilities.checkinImage(snapshot);
		snapshot = null;
	}

	/** The shape of a patch: an image whose alpha says how much of the patch is laid on. */
	protected BufferedImage getMask() {
		if (roundMask == null) {
			BufferedImage mask = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = mask.createGraphics();
			// Antialiased, so the rim pixels are partly transparent and patches fade at their
			// edge.
			setQuality(g, 2);
			g.setColor(Color.black);
			g.fill(new Ellipse2D.Float(0, 0, SIZE, SIZE));
			g.dispose();
			roundMask = mask;
		}
		return roundMask;
	}

	/**
	 * Lays a patch centred on x, y over the image, through the mask and at the opacity given. The
	 * patch's pixels come from the source, where each image pixel x, y is the source pixel
	 * x + dx, y + dy. Returns the area painted.
	 */
	protected Rectangle2D paste(BufferedImage image, BufferedImage source, int dx, int dy, double x, double y, float opacity) {
		Rectangle r = getPatchBounds(x, y);
		BufferedImage patch = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = patch.createGraphics();
		g.setComposite(AlphaComposite.Src);
		// Shifted so patch pixel 0,0 is source pixel r.x + dx, r.y + dy.
		g.drawImage(source, -r.x - dx, -r.y - dy, null);
		// DstIn keeps the patch only where the mask has alpha, scaled by that alpha.
		g.setComposite(AlphaComposite.DstIn);
		g.drawImage(getMask(), 0, 0, null);
		g.dispose();
		g = image.createGraphics();
		// Opacity 1 lays the masked patch on at full strength.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		g.drawImage(patch, r.x, r.y, null);
		g.dispose();
		return r;
	}
}
