package com.t4l.awt;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** A paint that tiles an image, one copy filling the anchor rectangle. */
public interface IsTexturePaint extends Paint {
	/**
	 * The image repeated by the paint.
	 */
	public BufferedImage getImage();

	/**
	 * The rectangle one copy of the image fills; the copies repeat from it.
	 */
	public Rectangle2D getAnchorRect();

	/** The transform applied to the texture after anchoring, or null for none. */
	public AffineTransform getTransform();

	/** The same texture with a new anchor rectangle. */
	public IsTexturePaint derive(Rectangle2D newAnchor);
}
