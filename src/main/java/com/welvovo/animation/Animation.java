package com.welvovo.animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * An animation that draws a frame for a time between 0 and 1 from a set of source images.
 */
public interface Animation
{
	/**
	 * Paints the animation at the given time (0 to 1) into a view of the given size.
	 */
	public void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages, Dimension viewSize, float time );
	
	/**
	 * The number of source images this animation draws from.
	 */
	public int getInputImageCount();
}
