/*
 * Paints one shape with antialiasing on a copy of the view graphics, so the color, stroke and hint
 * it sets don't reach later instructions.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Fills and/or strokes a shape given in view coordinates. A null color skips that part.
 */
public class ShapeInstruction extends Instruction2D
{
	public Shape shape;
	public Color fillColor;
	public Color strokeColor;
	public float strokeWidth;
	
	public ShapeInstruction( Shape shape, Color fillColor, Color strokeColor, float strokeWidth )
	{
		this.shape = shape;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
	}
	
	public void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages )
	{
		Graphics2D g = (Graphics2D) viewGraphic.create();
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		// Filling first lets the stroke, which is centered on the outline, sit on top of the
		// fill's edge.
		if( fillColor != null )
		{
			g.setColor( fillColor );
			g.fill( shape );
		}
		// A width of zero or less draws no outline, even when a stroke color is set.
		if( strokeColor != null && strokeWidth > 0 )
		{
			g.setColor( strokeColor );
			g.setStroke( new BasicStroke( strokeWidth ) );
			g.draw( shape );
		}
		g.dispose();
	}
	
	public boolean isVisible( Dimension viewSize )
	{
		// Only the shape is passed, so the part of a wide stroke lying outside it isn't
		// considered.
		return isShapeVisible( viewSize, shape );
	}
	
	public String toString()
	{
		return "ShapeInstruction[ shape=" + shape.getBounds2D() + ", fill=" + fillColor + ", stroke=" + strokeColor + ", width=" + strokeWidth + " ]";
	}
}
