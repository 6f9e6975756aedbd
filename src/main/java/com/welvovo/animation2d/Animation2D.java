package com.welvovo.animation2d;

import com.welvovo.animation.Animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 *  Base implementation for a 2D animation. Simply implements the
 *  Animation.paint() method in terms of the getInstructions() method,
 *  which must be overriden.
 */
public abstract class Animation2D implements Animation
{
	public abstract Instruction2D[] getInstructions( float time, Dimension viewSize );	

	/**
	 * Instructions are painted in array order, so later instructions draw over earlier ones.
	 */
	public final void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages, Dimension viewSize, float time )
	{
		Instruction2D[] instructions = getInstructions( time, viewSize );
		for( int i=0; i < instructions.length; i++ )
		{
			Instruction2D instruction = instructions[ i ];
			instruction.paint( viewGraphic, sourceImages );
		}
	}
}
