/*
 * Base for one drawing step of a 2D animation, with static helpers that judge visibility against a
 * view whose top-left corner is at 0,0. filterVisibleInstructions keeps the input order, so paint
 * order is unchanged.
 */
package com.welvovo.animation2d;

import com.welvovo.geom.EmptyPathException;
import com.welvovo.geom.ShapeUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

public abstract class Instruction2D
{
	public abstract void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages );
	
	public abstract boolean isVisible( Dimension viewSize );
	
	public static Instruction2D[] filterVisibleInstructions( Instruction2D[] instructions, Dimension viewSize )
	{
		Vector v = new Vector();
		for( int i=0; i<instructions.length; i++ )
		{
			Instruction2D instruction = instructions[ i ];
			if( instruction.isVisible( viewSize ) )
			{
				v.add( instruction );
			}
		}
		
		Instruction2D[] result = new Instruction2D[ v.size() ];
		return (Instruction2D[]) v.toArray( result );
	}
	
	public static boolean isShapeVisible( Dimension viewSize, Shape shape )
	{
		try
		{
			Rectangle2D rect = ShapeUtils.getBounds( shape );

			// easy to see if rect is completely inside...
			Rectangle2D viewRect = new Rectangle2D.Double( 0, 0, viewSize.getWidth(), viewSize.getHeight() );
			// Full containment is checked first because the bounding-box test is cheap; only a
			// partial overlap pays for building and intersecting Areas.
			if( viewRect.contains( rect  ) )
			{
				return true;
			}
			else if( viewRect.intersects( rect ) )
			{				
				// super-slow method - try to clip shape to rect
				Area viewArea = new Area( viewRect );
				Area shapeArea = new Area( shape );				
				shapeArea.intersect( viewArea );
				return !shapeArea.isEmpty();
			}
		}
		catch( EmptyPathException epe )
		{
		}
		// A shape with no overlap, or one whose bounds threw EmptyPathException, counts as
		// invisible.
		return false;
	}
}
