package com.obberex.awt;

import java.awt.Graphics2D;

/** Something with a size that paints itself with its top-left corner at the origin. */
public interface Paintable {
	/**
	 * Width and height are in the same units that paint draws in.
	 */
	public int getWidth();

	public int getHeight();

	public void paint(Graphics2D g);
}
