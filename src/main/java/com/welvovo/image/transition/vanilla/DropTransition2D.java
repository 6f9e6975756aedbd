package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * Two image transition: the second image (index 1) drops in from the top over the first
 * (index 0), which stays in place.
 */
public class DropTransition2D extends Animation2D
{
	public Instruction2D[] getInstructions( float time, Dimension viewSize )
	{
		// At time 0, image 1 sits one view height above the view, and at time 1 it covers it. With
		// a height of 300 and time 0.25, it is at y -225.
		double h = viewSize.getHeight();
		return new Instruction2D[] {
			new ImageInstruction( 0, new AffineTransform(), null ),
			new ImageInstruction( 1, AffineTransform.getTranslateInstance( 0, -h * ( 1 - time ) ), null )
		};
	}
	
	public int getInputImageCount()
	{
		return 2;
	}
	
	public String toString()
	{
		return "Drop";
	}
}
