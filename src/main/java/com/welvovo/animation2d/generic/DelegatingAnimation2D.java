package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

/**
 *  A base class to simplify the implementation of super-wrapped composites
 *  (like fade etc ...).
 */
public abstract class DelegatingAnimation2D extends Animation2D
{
	private Animation2D base;

	/**
	 * A null base is rejected here so that the delegating methods never need a null check.
	 */
	public DelegatingAnimation2D( Animation2D base )
	{
		if( base == null )
		{
			throw new IllegalArgumentException( "Base animation cannot be null" );
		}

		this.base = base;
	}

	public int getInputImageCount()
	{
		return base.getInputImageCount();
	}

	protected Animation2D getBaseAnimation()
	{
		return base;
	}
}
