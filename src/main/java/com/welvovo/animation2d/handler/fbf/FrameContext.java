package com.welvovo.animation2d.handler.fbf;

/**
 * One frame of a frame by frame export.
 */
public interface FrameContext
{
	/**
	 * The current frame number (0-index).
	 */
	public int getFrame();
	
	/**
	 * The completion of the animation for this frame, from 0 to 1.
	 */
	public float getProgress();
}
