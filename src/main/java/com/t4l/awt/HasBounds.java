/*
 * Lets an object report its own bounding rectangle, which MiscAWT.getBounds returns directly.
 */
package com.t4l.awt;

import java.awt.geom.Rectangle2D;

public interface HasBounds {
	public Rectangle2D getBounds();
}
