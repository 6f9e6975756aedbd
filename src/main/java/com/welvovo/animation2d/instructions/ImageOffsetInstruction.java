/*
 * Shifts the source image array by the offset before handing it to the delegate, and leaves the
 * graphics untouched.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints another instruction with its image indexes shifted by an offset, so image 0 of the
 * delegate is image <code>offset</code> of the source images.
 */
public class ImageOffsetInstruction extends Instruction2D
{
	Instruction2D delegate;
	int offset;
	
	public ImageOffsetInstruction( Instruction2D delegate, int offset )
	{
		this.delegate = delegate;
		this.offset = offset;
	}
	
	public Instruction2D getDelegate()
	{
		return delegate;
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	public void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages )
	{
		// With 5 images and offset 2, shifted holds images 2-4. With offset -1 and 3 images,
		// shifted[0] is null and images 0-2 follow. An offset past the end gives an empty array.
		BufferedImage[] shifted = new BufferedImage[ Math.max( 0, sourceImages.length - offset ) ];
		int from = Math.min( Math.max( 0, offset ), sourceImages.length );
		int to = Math.max( 0, -offset );
		System.arraycopy( sourceImages, from, shifted, to, shifted.length - to );
		delegate.paint( viewGraphic, shifted );
	}
	
	public boolean isVisible( Dimension viewSize )
	{
		return delegate.isVisible( viewSize );
	}
	
	public String toString()
	{
		return "ImageOffsetInstruction[ offset=" + offset + ", " + delegate + " ]";
	}
}
