package com.t4l.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Transforms an image (rotate, scale, skew...) into a new image just big enough to hold the
 * result.
 */
public class WarpImageOp {
	final AffineTransform transform;

	public WarpImageOp(AffineTransform transform) {
		// Copied so that later changes to the caller's transform don't affect this op.
		// getTransform hands out a copy for the same reason.
		this.transform = new AffineTransform(transform);
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public boolean isIdentity() {
		return transform.isIdentity();
	}

	public boolean isOnlyTranslation() {
		// Only the translation bit may be set, so the identity also counts.
		return (transform.getType() & ~AffineTransform.TYPE_TRANSLATION) == 0;
	}

	/**
	 * The bounds of the transformed image, rounded outwards.
	 */
	public Rectangle getBounds(BufferedImage src) {
		Rectangle2D r = transform.createTransformedShape(new Rectangle2D.Double(0, 0, src.getWidth(), src.getHeight())).getBounds2D();
		// floor and ceil round outwards. Bounds running from -0.5 to 10.2 give x = -1 and width =
		// 11 - (-1) = 12.
		int x = (int) Math.floor(r.getX()), y = (int) Math.floor(r.getY());
		// At least 1×1, so a transform that collapses the image still gives a usable size.
		return new Rectangle(x, y, Math.max(1, (int) Math.ceil(r.getMaxX()) - x), Math.max(1, (int) Math.ceil(r.getMaxY()) - y));
	}

	/**
	 * Draws the transformed source into dst (replacing its content), shifted so the bounds'
	 * corner is at dst's origin. Returns dst.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		Rectangle b = getBounds(src);
		if (dst == null) dst = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		// Cleared first, so a reused dst keeps nothing of its old content. Drawing then switches
		// back to SrcOver.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The translation is set before the transform, so it applies after it and moves the
		// bounds' corner to dst's origin.
		g.translate(-b.x, -b.y);
		g.transform(transform);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}
}
