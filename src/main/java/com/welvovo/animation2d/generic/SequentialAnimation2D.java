/*
 * Plays child animations one after another, each owning the span from its start time to the next
 * start time or 1, with its time rescaled to run 0 to 1 over that span.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;

/**
 *  Composite animation which concatenate multiple animation timewise.
 */
public class SequentialAnimation2D extends CompositeAnimation2D
{
	float[] startTimes;

	public SequentialAnimation2D( Animation2D[] animations, boolean useSameImages, float[] startTimes )
	{
		super( animations, useSameImages );
		if( startTimes == null )
		{
			throw new IllegalArgumentException( "Cannot have null animation or times list" );
		}
		if( startTimes.length != animations.length || startTimes[ 0 ] != 0f )
		{
			throw new IllegalArgumentException( "Must have one time entry per animation, starting with 0" );
		}
		this.startTimes = startTimes;
	}

	public String toString()
	{
		return "Sequential (" + getAnimations().length + ")";
	}

	public Instruction2D[] getInstructions( float time, Dimension viewSize )
	{
		// Finds the first start time above the given time; the child just before it is active.
		int nextIx = 1;
		while( nextIx < startTimes.length )
		{
			if( time < startTimes[ nextIx ] )
			{
				break;
			}
			nextIx++;
		}
		
		int index = nextIx - 1;
		float startTime = startTimes[ index ];
		float endTime = nextIx == startTimes.length ? 1 : startTimes[ nextIx ];
		// With start times 0 and 0.4, time 0.2 maps to child 0 at 0.5, and time 0.6 maps to child
		// 1 at 0.2 / 0.6, about 0.33; the clamp keeps out-of-range times at 0 or 1.
		float localTime = ( time - startTime ) / ( endTime - startTime );
		localTime = Math.min( Math.max( localTime, 0f ), 1f );
		Animation2D animation = getAnimations()[ index ];
		return animation.getInstructions( localTime, viewSize );
	}
}
