/*
 * Holds a non-empty array of child animations and a flag for whether they share one set of source
 * images, which decides how many input images the composite needs.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

public abstract class CompositeAnimation2D extends Animation2D
{
	private Animation2D[] animations;
	private boolean useSameImages = true;

	public CompositeAnimation2D( Animation2D[] animations, boolean useSameImages )
	{
		if( animations == null || animations.length == 0 )
		{
			throw new IllegalArgumentException( "Cannot have null or empty animation list" );
		}
		this.animations = animations;
		this.useSameImages = useSameImages;
	}

	protected boolean isUsingSameImages()
	{
		return useSameImages;
	}

	protected Animation2D[] getAnimations()
	{
		return animations;
	}

	public int getInputImageCount()
	{
		int count = 0;
		int total = 0;
		for( int i=0; i<animations.length; i++ )
		{
			int inCount = animations[ i ].getInputImageCount();
			if( inCount > count )
			{
				count = inCount;
			}
			total = total + inCount;
		}
		// Children needing 1, 3 and 2 images give 3 when sharing images and 6 when each has its
		// own.
		return useSameImages ? count : total;
	}
}
