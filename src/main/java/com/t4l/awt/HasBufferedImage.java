/*
 * Gives access to an object's image in BufferedImage form.
 */
package com.t4l.awt;

import java.awt.image.BufferedImage;

public interface HasBufferedImage {
	public BufferedImage getBufferedImage();
}
