package com.welvovo.animation.handler;

import com.welvovo.animation2d.handler.InstructionContext;

import java.awt.Dimension;

/**
 * What an animation handler knows about the target: its size and the image resources.
 */
public interface AnimationContext
{
	/**
	 * Returns the number of image resources passed to the animation.
	 */
	public int getImageResourceCount();
	
	/**
	 * Returns the image resource with the given index.
	 */
	public Object getImageResource( int index );
	
	/**
	 * Returns the instruction context for the given progress.
	 */
	public InstructionContext getInstructionContext( float progress );
	
	/**
	 * Returns the target dimension.
	 */
	public Dimension getSize();
	
	/**
	 * Returns the image size of an image.
	 */
	public Dimension getImageSize( int index );
}
