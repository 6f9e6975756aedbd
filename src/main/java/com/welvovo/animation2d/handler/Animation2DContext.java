package com.welvovo.animation2d.handler;

import com.welvovo.animation.handler.AnimationContext;

/**
 * The context of a 2D animation: an animation context that hands out instruction contexts.
 */
public interface Animation2DContext extends AnimationContext
{
}
