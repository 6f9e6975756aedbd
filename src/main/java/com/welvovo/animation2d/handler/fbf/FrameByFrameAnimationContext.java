package com.welvovo.animation2d.handler.fbf;

import com.welvovo.animation.handler.AnimationContext;

/**
 * A context for handlers that render an animation as a sequence of frames.
 */
public interface FrameByFrameAnimationContext extends AnimationContext
{
	/**
	 * The duration of the animation in seconds.
	 */
	public double getDuration();
	
	/**
	 * Frames per second.
	 */
	public float getFrameRate();
	
	/**
	 * Returns the context of the given frame, shown at the given progress (0 to 1).
	 */
	public FrameContext getFrameContext( int frame, float progress );
}
