package com.t4l.visual.job;

import com.t4l.job.Job;
import com.t4l.raster.looks.LookTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

/**
 * Trims an image to the part that is not fully transparent, keeping the rest where it was on its
 * canvas; or crops a canvas to a rectangle, moving its members so they keep their place in the
 * part that remains.
 */
public class CropJob extends Job {

	/**
	 * Exactly one of image and canvas is set; run trims when image is set and crops otherwise.
	 */
	final VisualImage image;

	final VisualCanvas canvas;

	final Rectangle cropBounds;

	final boolean trimImages;

	/** Trims the transparent edges of the image. */
	public CropJob(VisualImage image) {
		this.image = image;
		this.canvas = null;
		this.cropBounds = null;
		this.trimImages = false;
	}

	/**
	 * Crops the canvas to the rectangle (in canvas coordinates).
	 * 
	 * @param trimImages whether the images on the canvas are also trimmed afterwards.
	 */
	public CropJob(VisualCanvas canvas, Rectangle bounds, boolean trimImages) {
		this.image = null;
		this.canvas = canvas;
		// Copied so that later changes to the caller's rectangle do not move the crop.
		this.cropBounds = new Rectangle(bounds);
		this.trimImages = trimImages;
	}

	public void run() {
		if (image != null)
			trim(image);
		else
			crop();
	}

	private void crop() {
		DocumentNode[] children = canvas.getChildArray();
		for (int i = 0; i < children.length; i++) {
			if (!(children[i] instanceof VisualMember))
				continue;
			VisualMember m = (VisualMember) children[i];
			boolean pinned = false;
			if (m instanceof VisualImage) {
				// Pixels floating in a picture's selection are laid back into the picture where they
				// show, so the crop keeps them when the selection is dropped.
				ImageSelection is = ImageSelection.getActiveImageSelection((VisualImage) m);
				if (is != null)
					is.commit();
				pinned = m.getLook(VisualMember.MouseState.DEFAULT).isUsed(m.getUntransformedBounds());
			}
			m.translate(-cropBounds.x, -cropBounds.y);
			// A picture placed by its look's corners moves by its corners alone; its own bounds go
			// along, as a marquee and a merge take them for where the picture shows.
			if (pinned)
				m.translateMember(-cropBounds.x, -cropBounds.y);
		}
		// The canvas is resized only after every member has been moved into the new origin.
		canvas.setSize(cropBounds.width, cropBounds.height);
		if (trimImages) {
			// Trimming works on the children taken before the crop, so it reaches the images just
			// moved.
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof VisualImage)
					trim((VisualImage) children[i]);
			}
		}
	}

	private static void trim(VisualImage vi) {
		BufferedImage bi = vi.getBufferedImage();
		if (bi == null)
			return;
		Rectangle r = getNonEmptyBounds(bi);
		// A fully transparent image (null) is left as it is rather than cut to nothing, and so is
		// one with no transparent edge.
		if (r == null || (r.width == bi.getWidth() && r.height == bi.getHeight()))
			return;
		Rectangle2D bounds = vi.getBounds(false, false);
		// Canvas units per pixel. A 200-pixel-wide image shown 400 wide, with its opaque part at x
		// 50 and width 100, gets bounds starting 100 further right and 200 wide.
		double sx = bounds.getWidth() / bi.getWidth();
		double sy = bounds.getHeight() / bi.getHeight();
		// The kept part is copied to the origin of a new ARGB image, so its transparency survives
		// whatever type the source had.
		BufferedImage trimmed = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		trimmed.getGraphics().drawImage(bi, -r.x, -r.y, null);
		Rectangle2D newBounds = new Rectangle2D.Double(bounds.getX() + r.x * sx, bounds.getY() + r.y * sy,
				r.width * sx, r.height * sy);
		// Where the look's corners place the image, the kept part is pinned to where it showed.
		VisualMember.MouseState[] states = { VisualMember.MouseState.DEFAULT, VisualMember.MouseState.ROLLOVER,
				VisualMember.MouseState.PRESSED };
		// The corners are pinned before the bounds change, because pinCorners needs the old
		// bounds.
		for (int i = 0; i < states.length; i++) {
			LookTransform lt = vi.getLook(states[i]).getTransform();
			if (lt.hasCorners())
				pinCorners(lt, bounds, newBounds);
		}
		vi.setBufferedImage(trimmed);
		vi.setUntransformedBounds(newBounds);
	}

	/** Moves the corners from the old rectangle onto the part of it that the new rectangle is. */
	private static void pinCorners(LookTransform lt, Rectangle2D oldBounds, Rectangle2D newBounds) {
		Point2D tl = lt.getTopLeft(), tr = lt.getTopRight(), bl = lt.getBottomLeft(), br = lt.getBottomRight();
		// This maps the old bounds' corners onto the look's corners. The new rectangle's corners
		// go through the same mapping, so the kept part stays under the same warp.
		PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(
				oldBounds.getMinX(), oldBounds.getMinY(), oldBounds.getMaxX(), oldBounds.getMinY(),
				oldBounds.getMinX(), oldBounds.getMaxY(), oldBounds.getMaxX(), oldBounds.getMaxY(),
				tl.getX(), tl.getY(), tr.getX(), tr.getY(), bl.getX(), bl.getY(), br.getX(), br.getY());
		lt.setCorners(pt.transform(new Point2D.Double(newBounds.getMinX(), newBounds.getMinY()), null),
				pt.transform(new Point2D.Double(newBounds.getMaxX(), newBounds.getMinY()), null),
				pt.transform(new Point2D.Double(newBounds.getMinX(), newBounds.getMaxY()), null),
				pt.transform(new Point2D.Double(newBounds.getMaxX(), newBounds.getMaxY()), null));
	}

	/** The bounds of the pixels that are not fully transparent, or null if there are none. */
	public static Rectangle getNonEmptyBounds(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int minX = w, minY = h, maxX = -1, maxY = -1;
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				// Alpha is the top byte; any alpha above 0 counts as not empty.
				if ((row[x] >>> 24) != 0) {
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
					if (y < minY) minY = y;
					if (y > maxY) maxY = y;
				}
			}
		}
		// maxX stays -1 only when no pixel matched.
		if (maxX < 0)
			return null;
		return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	/**
	 * The bounds of the pixels where the two images differ, or null if they are the same. Images
	 * of different sizes differ everywhere.
	 */
	public static Rectangle getContrastBounds(BufferedImage a, BufferedImage b) {
		// When the sizes differ, the result spans the larger width and the larger height.
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return new Rectangle(0, 0, Math.max(a.getWidth(), b.getWidth()), Math.max(a.getHeight(), b.getHeight()));
		int w = a.getWidth(), h = a.getHeight();
		int minX = w, minY = h, maxX = -1, maxY = -1;
		int[] rowA = new int[w];
		int[] rowB = new int[w];
		for (int y = 0; y < h; y++) {
			a.getRGB(0, y, w, 1, rowA, 0, w);
			b.getRGB(0, y, w, 1, rowB, 0, w);
			for (int x = 0; x < w; x++) {
				// Whole ARGB values are compared, so two fully transparent pixels with different
				// colour bits count as different.
				if (rowA[x] != rowB[x]) {
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
					if (y < minY) minY = y;
					if (y > maxY) maxY = y;
				}
			}
		}
		if (maxX < 0)
			return null;
		return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}
}
