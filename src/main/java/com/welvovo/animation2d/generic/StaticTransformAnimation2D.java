package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * This animation decorator applies a fixed transform to a given animation,
 * either given directly or derived from a rectangle expressed in fractions
 * of the frame size.
 */
public class StaticTransformAnimation2D extends TransformedAnimation2D {

	/**
	 * Exactly one of transform and percentRectangle is set, depending on which constructor was
	 * used.
	 */
	private AffineTransform transform;
	private Rectangle2D percentRectangle;
	
	public StaticTransformAnimation2D(Animation2D base, 
									  Rectangle2D percentRectangle
	){
		super(base);
		this.percentRectangle = percentRectangle;
	}
	
	public StaticTransformAnimation2D(Animation2D base, 
									  AffineTransform transform
	){
		super(base);
		this.transform = transform;
	}
	
	/* (non-Javadoc)
	 * @see com.welvovo.animation2d.generic.TransformedAnimation2D#getTransform(float, java.awt.Dimension)
	 */
	public AffineTransform getTransform(float progress,
			Dimension framesize) {
		
		// A direct transform takes precedence. Otherwise the transform is recomputed per call
		// because it depends on the frame size.
		AffineTransform result = transform;
		if(transform == null){
		    result = getTransformFor(percentRectangle, framesize);
		}
		return(result);
	}
	
	/**
	 * Returns an affine transform that maps the entire frame onto the given
	 * rectangle, whose coordinates are fractions of the frame size.
	 */
	public static AffineTransform getTransformFor(Rectangle2D percentRect, 
												  Dimension frameSize
	){
		// The source is the whole frame in pixels, with its origin at the top-left.
		Rectangle2D sourceRect = new Rectangle2D.Double(
			0.0,
			0.0,
			frameSize.getWidth(),
			frameSize.getHeight()
		);
		Rectangle2D targetRect = adjustRectangle(frameSize, percentRect);
		AffineTransform transform = TransformUtils.createAffineTransform(
			sourceRect, 
			targetRect
		);
		return(transform);
	}
	
	/**
	 * Converts a rectangle given in fractions of the frame size to pixels.
	 */
	public static Rectangle2D adjustRectangle(Dimension frameSize, 
											  Rectangle2D percentRect
	){
		// Find the target rectangle. The passed in percent rectangle refers to
		// the entire frame and is therefore adjusted by its size, the result is
		// the size of the target rectangle in pixels.
		double x1 = percentRect.getX() * frameSize.width;
		// Fractions are not clamped. For example, 0.5 of a height of 192 gives y1 = 96, and
		// negative or greater than 1 values land outside the frame.
		double y1 = percentRect.getY() * frameSize.height;
		double w1 = percentRect.getWidth() * frameSize.width;
		double h1 = percentRect.getHeight() * frameSize.height;
		Rectangle2D result = new Rectangle2D.Double(x1,y1,w1,h1);
		return(result);
	}
}
