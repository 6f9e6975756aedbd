/*
 * Draws one frame of a transition between two images. The five BricTransition constants are built
 * here, with their option lists. paintTransition hands a BricTransition to its 2D animation and
 * shows any other transition as a hard cut.
 */
package com.t4l.transition;

import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints the 2D-animation transitions (see BricTransition).
 */
public class BricTransitionRenderer implements TransitionRenderer {
	/**
	 * Prefix of each option key, so option("in") has the key "bricTransitions.options.in".
	 */
	static final String OPTIONS = "bricTransitions.options.";

	static TransitionOption option(String name) {
		return new TransitionOption(Strings.getDefaultStrings(), OPTIONS + name);
	}

	/**
	 * Built with null options, since blending has no variants.
	 */
	public static final BricTransition BLEND = new BricTransition(BricTransition.BLEND, "bricTransitions.blend", null);
	public static final BricTransition MOTION_BLEND = new BricTransition(BricTransition.MOTION_BLEND, "bricTransitions.motionBlend",
			new TransitionOption[] { option("out"), option("in") });
	public static final BricTransition CIRCLE = new BricTransition(BricTransition.CIRCLE, "bricTransitions.circle",
			new TransitionOption[] { option("out"), option("in") });
	public static final BricTransition PUSH = new BricTransition(BricTransition.PUSH, "bricTransitions.push",
			new TransitionOption[] { option("left"), option("right"), option("up"), option("down") });
	public static final BricTransition SPLIT = new BricTransition(BricTransition.SPLIT, "bricTransitions.split",
			new TransitionOption[] { option("horizontalIn"), option("horizontalOut"), option("verticalIn"), option("verticalOut") });

	static final BricTransition[] ALL = { BLEND, MOTION_BLEND, CIRCLE, PUSH, SPLIT };

	/**
	 * Paints a BricTransition in the size of the first image; any other transition shows the
	 * new image once progress passes the middle.
	 */
	public void paintTransition(Graphics2D g, BufferedImage image1, BufferedImage image2, Transition transition, TransitionOption option, float progress, boolean topleft) {
		// Without both images nothing is painted.
		if (image1 == null || image2 == null) return;
		// Paints on a copy so the caller's graphics keep their transform and clip; the copy is
		// disposed once drawn.
		Graphics2D g2 = (Graphics2D) g.create();
		// The frame takes the first image's size, so the second image should match it.
		Dimension size = new Dimension(image1.getWidth(), image1.getHeight());
		if (transition instanceof BricTransition) {
			((BricTransition) transition).getTransition2D(option).paint(g2, new BufferedImage[] { image1, image2 }, size, progress);
		} else {
			// Hard cut at the midpoint: progress 0.49 draws image1 and 0.5 draws image2.
			g2.drawImage(progress < .5f ? image1 : image2, 0, 0, null);
		}
		g2.dispose();
	}
}
