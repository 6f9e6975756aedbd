package com.t4l.transition;

import com.t4l.animation.AbstractAnimation;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * An animation of one transition between two images: the first image is held, the transition
 * runs, then the second image is held.
 */
public class BasicTransitionAnimation extends AbstractAnimation {
	static final int FPS = 30;

	final BufferedImage imageA, imageB;
	final Transition transition;
	final TransitionOption option;
	final int transitionFrames;
	final float holdTime;

	/**
	 * @param transitionName the key or name of the transition
	 * @param optionName the key or name of the transition's option
	 * @param duration the length of the transition, in seconds
	 * @param holdTime how long each image is shown still before and after the transition, in
	 *            seconds
	 */
	public BasicTransitionAnimation(BufferedImage imageA, BufferedImage imageB, String transitionName, String optionName, float duration, float holdTime) {
		this.imageA = imageA;
		this.imageB = imageB;
		this.transition = TransitionManager.Legacy.getTransitionByName(transitionName);
		this.option = TransitionManager.Legacy.getTransitionOptionByNames(transitionName, optionName);
		// At least one transition frame. For example, 0.5 s gives 15 frames, and 17 with the two
		// stills.
		this.transitionFrames = Math.max(1, Math.round(duration * FPS));
		this.holdTime = holdTime;
	}

	public int getWidth() {
		return imageA.getWidth();
	}

	public int getHeight() {
		return imageA.getHeight();
	}

	/** A still frame of each image around the frames of the transition. */
	public int getFrameCount() {
		return transitionFrames + 2;
	}

	public int getFrameLength(int which, int denominator) {
		// Stills last holdTime and the others 1/FPS s, in units of 1/denominator. At 600, that is
		// 20 per transition frame and 1200 for a 2 s hold.
		if (which == 0 || which == getFrameCount() - 1) return Math.round(holdTime * denominator);
		return Math.round(((float) denominator) / FPS);
	}

	public int getPreferredTimeScale() {
		return 600;
	}

	public Rectangle[] paint(Graphics2D g, float frame) {
		// Fractional frames are truncated, so nothing is drawn between frames.
		int f = (int) frame;
		if (f <= 0) {
			g.drawImage(imageA, 0, 0, null);
		} else if (f >= getFrameCount() - 1) {
			g.drawImage(imageB, 0, 0, null);
		} else {
			// Frames 1..transitionFrames give progress strictly between 0 and 1: 15 frames give
			// 1/16 to 15/16. The two stills stand for 0 and 1.
			float progress = ((float) f) / (transitionFrames + 1);
			TransitionManager.paintTransition(g, imageA, imageB, transition, option, progress, true);
		}
		return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
	}
}
