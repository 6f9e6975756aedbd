package com.welvovo.animation.handler;

import com.welvovo.animation.Animation;

/**
 * Turns an animation into some export type (see AnimationHandlerRegistry).
 */
public interface AnimationHandler
{
	/**
	 * The key of the export type this handler produces.
	 */
	public String getExportType();
	
	public boolean supports( Animation animation );
	
	public void processAnimation( Animation animation, AnimationContext context );
}
