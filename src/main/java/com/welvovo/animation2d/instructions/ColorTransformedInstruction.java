/*
 * Paints a delegate instruction with its color channels scaled and offset. If only alpha changes,
 * a composite on a graphics copy does it; otherwise the delegate goes onto an offscreen ARGB image
 * covering the clip's device bounds, is recolored by a RescaleOp and drawn back untransformed.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

/**
 * Paints another instruction through a color transform: 8 values, the multipliers for red,
 * green, blue and alpha followed by the values (0-255) added to red, green, blue and alpha.
 */
public class ColorTransformedInstruction extends Instruction2D
{
	Instruction2D delegate;
	float[] xform;
	
	public ColorTransformedInstruction( Instruction2D delegate, float[] xform )
	{
		this.delegate = delegate;
		this.xform = xform;
	}
	
	public Instruction2D getDelegate()
	{
		return delegate;
	}
	
	public float getMultiplyRed() { return xform[ 0 ]; }
	public float getMultiplyGreen() { return xform[ 1 ]; }
	public float getMultiplyBlue() { return xform[ 2 ]; }
	public float getMultiplyAlpha() { return xform[ 3 ]; }
	public int getAddRed() { return (int) xform[ 4 ]; }
	public int getAddGreen() { return (int) xform[ 5 ]; }
	public int getAddBlue() { return (int) xform[ 6 ]; }
	public int getAddAlpha() { return (int) xform[ 7 ]; }
	
	public void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages )
	{
		// The alpha multiplier isn't tested here, because the composite path below applies it.
		boolean colorsKept = xform[ 0 ] == 1 && xform[ 1 ] == 1 && xform[ 2 ] == 1
			&& xform[ 4 ] == 0 && xform[ 5 ] == 0 && xform[ 6 ] == 0 && xform[ 7 ] == 0;
		if( colorsKept )
		{
			// only the opacity changes: a composite does it without an offscreen image
			float alpha = Math.max( 0, Math.min( 1, xform[ 3 ] ) );
			Graphics2D g = (Graphics2D) viewGraphic.create();
			Composite c = g.getComposite();
			if( c instanceof AlphaComposite )
			{
				// An existing AlphaComposite's alpha is multiplied in, so a graphics already at
				// alpha 0.5 with a multiplier of 0.6 paints at 0.3, and nested translucency
				// compounds.
				alpha *= ( (AlphaComposite) c ).getAlpha();
			}
			g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha ) );
			delegate.paint( g, sourceImages );
			g.dispose();
			return;
		}
		
		// paint the delegate offscreen (in device space), transform its colors and draw it back
		Shape clip = viewGraphic.getClip();
		AffineTransform tx = viewGraphic.getTransform();
		// The clip is in user space, so it is mapped through the transform to find the device
		// pixels the offscreen image must cover.
		Rectangle device = clip != null
			? tx.createTransformedShape( clip ).getBounds()
			: viewGraphic.getDeviceConfiguration().getBounds();
		if( device.width <= 0 || device.height <= 0 )
		{
			return;
		}
		BufferedImage tmp = new BufferedImage( device.width, device.height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D tg = tmp.createGraphics();
		tg.setRenderingHints( viewGraphic.getRenderingHints() );
		// Translating by the device origin before applying the view transform puts the delegate's
		// drawing on the same pixels it would reach on the view.
		tg.translate( -device.x, -device.y );
		tg.transform( tx );
		delegate.paint( tg, sourceImages );
		tg.dispose();
		
		// Each of the four ARGB bands is scaled, then offset and clamped to 0-255, so a red of 200
		// with multiplier 0.5 and add 64 becomes 164.
		RescaleOp op = new RescaleOp(
			new float[]{ xform[ 0 ], xform[ 1 ], xform[ 2 ], xform[ 3 ] },
			new float[]{ xform[ 4 ], xform[ 5 ], xform[ 6 ], xform[ 7 ] }, null );
		op.filter( tmp, tmp );
		
		Graphics2D g = (Graphics2D) viewGraphic.create();
		// With the identity transform, each pixel of tmp maps one to one onto the device rectangle
		// it was taken from.
		g.setTransform( new AffineTransform() );
		g.drawImage( tmp, device.x, device.y, null );
		g.dispose();
	}
	
	public boolean isVisible( Dimension viewSize )
	{
		return delegate.isVisible( viewSize );
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer( "ColorTransformedInstruction[ " );
		for( int i = 0; i < xform.length; i++ )
		{
			sb.append( xform[ i ] ).append( ' ' );
		}
		return sb.append( delegate ).append( " ]" ).toString();
	}
}
