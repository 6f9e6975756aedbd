/*
 * Fades a base animation by putting the time into the fourth of eight color transform values; the
 * other seven stay fixed.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

import java.awt.Dimension;

public class FadeAnimation2D extends ColorTransformAnimation2D
{
	boolean fadeOut = false;

	public FadeAnimation2D( Animation2D sourceAnimation, boolean fadeOut )
	{
		super( sourceAnimation );
		this.fadeOut = fadeOut;
	}

	public String getTransformName()
	{
		return "Fade";
	}

	protected float[] getColorTransform( float time, Dimension viewSize )
	{
		if( fadeOut )
		{
			// Fading out reverses time, so 0.25 becomes 0.75.
			time = 1.0f - time;
		}
		return new float[]{ 1.0f, 1.0f, 1.0f, time, 0.0f, 0.0f, 0.0f, 0.0f };
	}
}
