/*
 * Paints a delegate through an SRC_OVER AlphaComposite whose alpha is 1 minus the transparency.
 * The composite is set on a graphics copy, so it ends with this call.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints another instruction partly see-through: a transparency of 0 is opaque, 1 is invisible.
 */
public class TranslucentInstruction extends Instruction2D
{
	float transparency;
	Instruction2D delegate;
	
	public TranslucentInstruction( float transparency, Instruction2D delegate )
	{
		// Clamping keeps the composite's alpha within 0-1, so a transparency of 1.5 is stored as
		// 1.
		this.transparency = Math.max( 0, Math.min( 1, transparency ) );
		this.delegate = delegate;
	}
	
	public Instruction2D getDelegate()
	{
		return delegate;
	}
	
	public float getTransparency()
	{
		return transparency;
	}
	
	public void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages )
	{
		Graphics2D g = (Graphics2D) viewGraphic.create();
		float alpha = 1 - transparency;
		// An existing AlphaComposite's alpha is multiplied in, so a transparency of 0.5 inside an
		// opacity of 0.4 paints at 0.2.
		Composite c = g.getComposite();
		if( c instanceof AlphaComposite )
		{
			alpha *= ( (AlphaComposite) c ).getAlpha();
		}
		g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha ) );
		delegate.paint( g, sourceImages );
		g.dispose();
	}
	
	public boolean isVisible( Dimension viewSize )
	{
		// A fully transparent instruction reports itself invisible without asking the delegate.
		return transparency < 1 && delegate.isVisible( viewSize );
	}
	
	public String toString()
	{
		return "TranslucentInstruction[ transparency=" + transparency + ", " + delegate + " ]";
	}
}
