package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 *  A static (ie does not moves during its animation cycle) image animation.
 */
public class StaticImageAnimation2D extends Animation2D
{
	/**
	 * The rectangle is relative to the view: (0,0) is the top-left corner and (1,1) the
	 * bottom-right.
	 */
	Rectangle2D rectangle = null;

	/**
	 *  rect is a relative position in the viewSize of animations (0.0,0.0 being the top-left
	 *  corner and 1.0,1.0 being the bottom, right corner of the animation view).
	 */
	public StaticImageAnimation2D( Rectangle2D rect )
	{
		this.rectangle = rect;
	}
	
	public StaticImageAnimation2D()
	{
		this( new Rectangle2D.Double( 0, 0, 1, 1 ) );
	}

	protected Rectangle2D adjustRectangle( Dimension viewSize, Rectangle2D rect )
	{
		double x = rect.getX() * viewSize.width;
		double y = rect.getY() * viewSize.height;
		double w = rect.getWidth() * viewSize.width;
		double h = rect.getHeight() * viewSize.height;
		return new Rectangle2D.Double( x, y, w, h );
	}

	public Instruction2D[] getInstructions( float time, Dimension viewSize )
	{
		Rectangle2D rect = adjustRectangle( viewSize, rectangle );
		Rectangle2D imageRect = new Rectangle2D.Double( 0.0, 0.0, viewSize.getWidth(), viewSize.getHeight() );
		// Maps a full-view-sized image onto the target rectangle, so the source image is assumed
		// to have the size of the view.
		AffineTransform xform = TransformUtils.createAffineTransform( imageRect, rect );
		// Always draws image index 0, which agrees with getInputImageCount returning 1.
		ImageInstruction instruction = new ImageInstruction( 0, xform, null );
		return new ImageInstruction[]{ instruction };
	}

	public String toString()
	{
		return "Image " + rectangle;
	}

	public int getInputImageCount()
	{
		return 1;
	}
}
