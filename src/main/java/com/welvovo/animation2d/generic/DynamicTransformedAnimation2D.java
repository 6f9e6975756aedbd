package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 *  Animation which dynamically derives its transform from methods calls which must be
 *  overriden.
 */
public abstract class DynamicTransformedAnimation2D extends TransformedAnimation2D
{
	public DynamicTransformedAnimation2D( Animation2D sourceAnimation )
	{
		super( sourceAnimation );
	}

	/**
	 *  Returns a double[2] holding in elements 0 and 1 respectively, the
	 *  desired x and y scale factors to apply to the image animation. A computed
	 *  scaling of 1.0 means no scaling.
	 */
	protected double[] getScale( float time, Dimension viewSize )
	{
		return new double[] { 1.0, 1.0 };
	}


	/**
	 *  Returns a double[2] holding in elements 0 and 1 respectively, the
	 *  desired x and y translation offsets to apply to the image animation. A computed
	 *  translation of 0.0,0.0 means no translation.
	 */
	protected double[] getTranslation( float time, Dimension viewSize )
	{
		return new double[] { 0.0, 0.0 };
	}

	/**
	 *  Returns a double[2] holding in elements 0 and 1 respectively, the
	 *  x and y coordinates of the pivot point for any applied scaling or rotation
	 *  (see getScale() and getRotation()).
	 */
	protected double[] getTransformAnchor( float time, Dimension viewSize )
	{
		return new double[] { 0.0, 0.0 };
	}

	/**
	 *  Returns the angle of rotation, in radians, to apply to the image
	 *  animation at the given time. A value of 0 means no rotation.
	 */
	protected double getRotation( float time, Dimension viewSize )
	{
		return 0.0;
	}

	/**
	 * The transform scales about the anchor first, then rotates about the anchor, and then
	 * translates; translation is applied last, so it is not itself rotated or scaled.
	 */
	protected final AffineTransform getTransform( float time, Dimension viewSize )
	{
		double[] scale = getScale( time, viewSize );
		double[] translation = getTranslation( time, viewSize );
		double rotation = getRotation( time, viewSize );
		double[] anchor = getTransformAnchor( time, viewSize );

		AffineTransform rtx = AffineTransform.getRotateInstance( rotation, anchor[ 0 ], anchor[ 1 ] );
		
		// The three reference points anchor, anchor+(1,0) and anchor+(0,1) are mapped to anchor,
		// anchor+(sx,0) and anchor+(0,sy), which scales about the anchor.
		AffineTransform stx = TransformUtils.createAffineTransform( anchor[ 0 ], anchor[ 1 ], anchor[ 0 ] + 1.0, anchor[ 1 ], anchor[ 0 ], anchor[ 1 ] + 1.0, anchor[ 0 ], anchor[ 1 ], anchor[ 0 ] + scale[ 0 ], anchor[ 1 ], anchor[ 0 ], anchor[ 1 ] + scale[ 1 ] );
		
		rtx.concatenate( stx );
		AffineTransform tx = AffineTransform.getTranslateInstance( translation[ 0 ], translation[ 1 ] );
		rtx.preConcatenate( tx );
		return rtx;
	}
}
