package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Paints another instruction through an additional transform.
 */
public class TransformedInstruction extends Instruction2D
{
	Instruction2D delegate;
	AffineTransform transform;
	
	public TransformedInstruction( Instruction2D delegate, AffineTransform transform )
	{
		this.delegate = delegate;
		this.transform = transform;
	}
	
	public Instruction2D getDelegate()
	{
		return delegate;
	}
	
	public AffineTransform getTransform()
	{
		return transform;
	}
	
	public void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages )
	{
		// g.transform concatenates with whatever transform the caller's graphics already has. The
		// copy keeps that change away from the caller.
		Graphics2D g = (Graphics2D) viewGraphic.create();
		if( transform != null )
		{
			g.transform( transform );
		}
		delegate.paint( g, sourceImages );
		g.dispose();
	}
	
	/**
	 * The view is mapped back through the inverse transform, and the delegate is asked about
	 * a view of that extent. A transform that can't be inverted shows nothing.
	 */
	public boolean isVisible( Dimension viewSize )
	{
		if( transform == null )
		{
			return delegate.isVisible( viewSize );
		}
		try
		{
			// For a 2x scale, a 100x80 view maps back to 0,0 to 50,40, so the delegate is asked
			// about a 50x40 view.
			Rectangle2D r = transform.createInverse().createTransformedShape(
				new Rectangle2D.Double( 0, 0, viewSize.getWidth(), viewSize.getHeight() ) ).getBounds2D();
			if( r.getMinX() < 0 || r.getMinY() < 0 )
			{
				// the delegate can only be asked about a view starting at the origin
				return true;
			}
			// Reached only when both minimums are at least 0, so this catches an extent with no
			// width or height.
			if( r.getMaxX() <= 0 || r.getMaxY() <= 0 )
			{
				return false;
			}
			// Ceiling rounds outward so a partial pixel still counts: a maximum of 50.2 asks about
			// 51.
			return delegate.isVisible( new Dimension( (int) Math.ceil( r.getMaxX() ), (int) Math.ceil( r.getMaxY() ) ) );
		}
		catch( NoninvertibleTransformException e )
		{
			return false;
		}
	}
	
	public String toString()
	{
		return "TransformedInstruction[ " + transform + ", " + delegate + " ]";
	}
}
