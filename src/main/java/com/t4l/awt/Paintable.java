package com.t4l.awt;

import java.awt.Graphics;

/** Something with a size that paints itself. */
public interface Paintable {
	/**
	 * The size of what paint() draws.
	 */
	public int getWidth();

	public int getHeight();

	/** @param topleft true to paint with the top-left corner at the origin. */
	public void paint(Graphics g, boolean topleft);
}
