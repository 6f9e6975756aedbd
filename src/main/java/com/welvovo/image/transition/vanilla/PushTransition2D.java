package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * Two image transition: the second image (index 1) comes in from the right and pushes the first
 * (index 0) out to the left. Both images are expected to have the view's size.
 */
public class PushTransition2D extends Animation2D
{
	public Instruction2D[] getInstructions( float time, Dimension viewSize )
	{
		double w = viewSize.getWidth();
		// Image 1 stays exactly one view width to the right of image 0. With a width of 400 at
		// time 0.5, image 0 is at -200 and image 1 at 200.
		double offset = -w * time;
		return new Instruction2D[] {
			new ImageInstruction( 0, AffineTransform.getTranslateInstance( offset, 0 ), null ),
			new ImageInstruction( 1, AffineTransform.getTranslateInstance( offset + w, 0 ), null )
		};
	}
	
	public int getInputImageCount()
	{
		return 2;
	}
	
	public String toString()
	{
		return "Push";
	}
}
