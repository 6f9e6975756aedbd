/*
 * Builds each frame by collecting every child's instructions at the same time value into one
 * array, in child order, so later children paint over earlier ones.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageOffsetInstruction;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *  Composite animation which merges multiple input animations with no transition.
 *
 */
public class ConcurrentAnimation2D extends CompositeAnimation2D
{
	public ConcurrentAnimation2D( Animation2D[] animations, boolean useSameImages )
	{
		super( animations, useSameImages );
	}

	public String toString()
	{
		return "Composite (" + getAnimations().length + ")";
	}

	public Instruction2D[] getInstructions( float time, Dimension viewSize )
	{
		ArrayList list = new ArrayList();
		Animation2D[] animations = getAnimations();
		int offset = 0;
		for( int i=0; i<animations.length; i++ )
		{
			Instruction2D[] instructions = animations[ i ].getInstructions( time, viewSize );
			// Without shared images, each child's image indices are shifted past the images used
			// by the children before it.
			if( !isUsingSameImages() )
			{
				instructions = remap( instructions, offset );
			}
			list.addAll( Arrays.asList( instructions ) );
			if( !isUsingSameImages() )
			{
				// With children needing 1 and 2 images, the first gets offset 0 and the second
				// offset 1.
				offset += animations[ i ].getInputImageCount();
			}
		}
		return ( Instruction2D[] ) list.toArray( new Instruction2D[ list.size() ] );
	}

	/**
	 * Wraps each instruction in an ImageOffsetInstruction with the same offset and returns a new
	 * array.
	 */
	private Instruction2D[] remap( Instruction2D[] baseInstructions, int imageOffset )
	{
		Instruction2D[] xformedInstructions = new Instruction2D[ baseInstructions.length ];
		for( int i=0; i<baseInstructions.length; i++ )
		{
			Instruction2D baseInstruction = baseInstructions[ i ];
			xformedInstructions[ i ] = new ImageOffsetInstruction( baseInstruction, imageOffset );
		}
		return xformedInstructions;
	}
}
