package com.t4l.transition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints the state of a transition from one image to another.
 */
public interface TransitionRenderer {
	/**
	 * Paints the transition at the given progress (0 to 1) in the images' size, with the top
	 * left corner at the origin when topleft is true.
	 */
	public void paintTransition(Graphics2D g, BufferedImage image1, BufferedImage image2, Transition transition, TransitionOption option, float progress, boolean topleft);
}
