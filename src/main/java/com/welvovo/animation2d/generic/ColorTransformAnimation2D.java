/*
 * Wraps a base animation so that each frame every one of its instructions is wrapped in a
 * ColorTransformedInstruction carrying a transform array supplied by the subclass.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ColorTransformedInstruction;

import java.awt.Dimension;

/**
 *  Class to transform animations by applied color modifiers. Base class for fade,
 *  brightness etc.
 */
public abstract class ColorTransformAnimation2D extends DelegatingAnimation2D
{
	public ColorTransformAnimation2D( Animation2D sourceAnimation )
	{
		super( sourceAnimation );
	}

	public String toString()
	{
		// For example, FadeAnimation2D over a StaticImageAnimation2D prints "Fade (Image ...)"
		// followed by the rectangle text.
		return getTransformName() + " (" + getBaseAnimation() + ")";
	}

	protected String getTransformName()
	{
		return "Color Transform";
	}

	public Instruction2D[] getInstructions( float time, Dimension viewSize )
	{
		Animation2D base = getBaseAnimation();
		Instruction2D[] baseInstructions = base.getInstructions( time, viewSize );
		Instruction2D[] xformedInstructions = new Instruction2D[ baseInstructions.length ];
		// Computed once per call, so every wrapped instruction of this frame receives the same
		// array instance and the same time-derived values.
		float[] xform = getColorTransform( time, viewSize );
		for( int i=0; i<baseInstructions.length; i++ )
		{
			Instruction2D baseInstruction = baseInstructions[ i ];
			xformedInstructions[ i ] = new ColorTransformedInstruction( baseInstruction, xform );
		}
		return xformedInstructions;
	}

	protected abstract float[] getColorTransform( float time, Dimension viewSize );

}
