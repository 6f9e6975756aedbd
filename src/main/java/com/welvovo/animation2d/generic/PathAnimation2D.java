/*
 * Moves a base animation along a line, quadratic or cubic curve given in view-relative coordinates
 * while zooming linearly between two factors. Each frame the curve point at the given time is
 * scaled to the view size and combined with the zoom into one affine transform.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;

/**
 *  Defines an animation which will bring an image animation along a motion path
 *  during its runtime.
 */
public class PathAnimation2D extends TransformedAnimation2D
{
	private AffineTransform transform;
	
	Shape path;
	float initialZoom;
	float finalZoom;
	
	public PathAnimation2D( Animation2D sourceAnimation, CubicCurve2D curve, float initialZoom, float finalZoom )
	{
		super( sourceAnimation );
		this.path = curve;
		this.initialZoom = initialZoom;
		this.finalZoom = finalZoom;
	}

	public PathAnimation2D( Animation2D sourceAnimation, QuadCurve2D curve, float initialZoom, float finalZoom )
	{
		super( sourceAnimation );
		this.path = curve;
		this.initialZoom = initialZoom;
		this.finalZoom = finalZoom;
	}

	public PathAnimation2D( Animation2D sourceAnimation, Line2D line, float initialZoom, float finalZoom )
	{
		super( sourceAnimation );
		this.path = line;
		this.initialZoom = initialZoom;
		this.finalZoom = finalZoom;
	}

	public AffineTransform getTransform( float time, Dimension viewSize )
	{
		double t = time;
		double t2 = 1.0 - time;
		
		// defaults to center
		double x = 0.5;
		double y = 0.5;

		// Standard Bezier evaluation with t2 = 1 - t; if the path is none of the three types, the
		// point stays at 0.5, 0.5.
		if( path instanceof CubicCurve2D )
		{
			CubicCurve2D curve = (CubicCurve2D)path;
			x = t2 * t2* t2* curve.getX1() + 3.0 * t * t2 * t2 * curve.getCtrlX1() + 3.0 * t * t * t2 * curve.getCtrlX2() + t * t * t * curve.getX2();
			y = t2 * t2* t2* curve.getY1() + 3.0 * t * t2 * t2 * curve.getCtrlY1() + 3.0 * t * t * t2 * curve.getCtrlY2() + t * t * t * curve.getY2();
		}
		else if( path instanceof QuadCurve2D )
		{
			QuadCurve2D curve = (QuadCurve2D)path;
			x = t2 * t2 * curve.getX1() + 2.0 * t2 * t * curve.getCtrlX() + t * t * curve.getX2();
			y = t2 * t2 * curve.getY1() + 2.0 * t2 * t * curve.getCtrlY() + t * t * curve.getY2();
		}
		else if( path instanceof Line2D )
		{
			Line2D line = (Line2D)path;
			x = t2 * line.getX1() + t * line.getX2();
			y = t2 * line.getY1() + t * line.getY2();
		}

		// For example, a zoom from 1 to 2 gives 1.5 at time 0.5.
		float z = ( finalZoom - initialZoom ) * time + initialZoom;
		
		// A line from 0,0 to 1,1 at time 0.25 gives 0.25, 0.25, so a 640 by 480 view translates by
		// 160, 120.
		double tx = x * viewSize.width;
		double ty = y * viewSize.height;
		
		// Scales by z on both axes with no rotation, then adds the translation.
		return new AffineTransform( z, 0.0, 0.0, z, tx, ty );
	}
}
