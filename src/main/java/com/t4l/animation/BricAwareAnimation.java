package com.t4l.animation;

import com.t4l.text.effects.BricAnimationGenerator;

/**
 * An animation that can also describe itself as a series of 2D animations (for vector
 * export, e.g. SWF).
 */
public interface BricAwareAnimation extends Animation {
	/**
	 * Number of 2D animations; getBricAnimation takes indices below this count.
	 */
	public int getBricAnimationCount();

	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i);
}
