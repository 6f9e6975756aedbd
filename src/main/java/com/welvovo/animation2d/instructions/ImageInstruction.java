package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Draws one of the source images through a transform. <code>clipping</code> is a clip in view
 * coordinates, <code>untransformedClipping</code> a clip in the image's own coordinates; either
 * may be null.
 */
public class ImageInstruction extends Instruction2D
{
	public int frameIndex;
	public AffineTransform transform;
	public Shape clipping;
	/**
	 * Not set by either constructor; assign it directly.
	 */
	public Shape untransformedClipping;
	
	public ImageInstruction( int frameIndex )
	{
		this( frameIndex, new AffineTransform(), null );
	}
	
	public ImageInstruction( int frameIndex, AffineTransform transform, Shape clipping )
	{
		this.frameIndex = frameIndex;
		// A null transform becomes the identity, so paint and isVisible never see null.
		this.transform = transform != null ? transform : new AffineTransform();
		this.clipping = clipping;
	}
	
	public void paint( Graphics2D viewGraphic, BufferedImage[] sourceImages )
	{
		// An index outside the source array, or a null image, draws nothing.
		if( frameIndex < 0 || frameIndex >= sourceImages.length || sourceImages[ frameIndex ] == null )
		{
			return;
		}
		Graphics2D g = (Graphics2D) viewGraphic.create();
		g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		// The view clip is applied before the transform, so it is in view coordinates; the other
		// clip comes after, in image coordinates.
		if( clipping != null )
		{
			g.clip( clipping );
		}
		g.transform( transform );
		if( untransformedClipping != null )
		{
			g.clip( untransformedClipping );
		}
		g.drawImage( sourceImages[ frameIndex ], 0, 0, null );
		g.dispose();
	}
	
	/**
	 * Without any clipping the image's size isn't known here, so the instruction counts as visible.
	 */
	public boolean isVisible( Dimension viewSize )
	{
		if( clipping != null )
		{
			// When both clips are set, only the view clip is tested.
			return isShapeVisible( viewSize, clipping );
		}
		if( untransformedClipping != null )
		{
			return isShapeVisible( viewSize, transform.createTransformedShape( untransformedClipping ) );
		}
		return true;
	}
	
	/**
	 * Approximates a perspective mapping of an image onto the quadrilateral given by its
	 * top-left, top-right, bottom-left and bottom-right corners, by cutting the image into strips
	 * (rows, or columns when <code>vertical</code>) that are each mapped affinely. The strips are
	 * at least <code>minStripSize</code> pixels on the view, and at most <code>maxStrips</code>.
	 * Each returned instruction has its strip as view clipping.
	 */
	public static Instruction2D[] getPerspectiveInstructions( int frameIndex, int maxStrips, boolean vertical, int minStripSize,
			Dimension imageSize,
			double topLeftX, double topLeftY, double topRightX, double topRightY,
			double bottomLeftX, double bottomLeftY, double bottomRightX, double bottomRightY )
	{
		double extent = vertical
			? Math.max( Math.abs( topRightX - topLeftX ), Math.abs( bottomRightX - bottomLeftX ) )
			: Math.max( Math.abs( bottomLeftY - topLeftY ), Math.abs( bottomRightY - topRightY ) );
		// E.g. an extent of 95 with minStripSize 10 gives 10 strips, and maxStrips 4 caps that at
		// 4. A minStripSize below 1 counts as 1.
		int strips = (int) Math.ceil( extent / Math.max( 1, minStripSize ) );
		// At least one strip, even for a zero extent or a maxStrips below 1.
		strips = Math.max( 1, Math.min( maxStrips, strips ) );
		
		double w = imageSize.getWidth();
		double h = imageSize.getHeight();
		Instruction2D[] result = new Instruction2D[ strips ];
		for( int i = 0; i < strips; i++ )
		{
			// s0 to s1 is this strip's share of the image along the cut axis, e.g. 0.25 to 0.5 for
			// the second of 4 strips.
			double s0 = (double) i / strips;
			double s1 = (double) ( i + 1 ) / strips;
			Point2D p, q, r, o; // strip corners: p origin, q along the width, r along the height, o opposite p
			Rectangle2D source;
			if( vertical )
			{
				p = lerp( topLeftX, topLeftY, topRightX, topRightY, s0 );
				q = lerp( topLeftX, topLeftY, topRightX, topRightY, s1 );
				r = lerp( bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, s0 );
				o = lerp( bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, s1 );
				source = new Rectangle2D.Double( w * s0, 0, w * ( s1 - s0 ), h );
			}
			else
			{
				p = lerp( topLeftX, topLeftY, bottomLeftX, bottomLeftY, s0 );
				q = lerp( topRightX, topRightY, bottomRightX, bottomRightY, s0 );
				r = lerp( topLeftX, topLeftY, bottomLeftX, bottomLeftY, s1 );
				o = lerp( topRightX, topRightY, bottomRightX, bottomRightY, s1 );
				source = new Rectangle2D.Double( 0, h * s0, w, h * ( s1 - s0 ) );
			}
			// maps the source strip's corners (x,y), (x+w,y), (x,y+h) onto p, q and r
			double m00 = ( q.getX() - p.getX() ) / source.getWidth();
			double m10 = ( q.getY() - p.getY() ) / source.getWidth();
			double m01 = ( r.getX() - p.getX() ) / source.getHeight();
			double m11 = ( r.getY() - p.getY() ) / source.getHeight();
			double tx = p.getX() - m00 * source.getX() - m01 * source.getY();
			double ty = p.getY() - m10 * source.getX() - m11 * source.getY();
			AffineTransform transform = new AffineTransform( m00, m10, m01, m11, tx, ty );
			
			// The affine transform only hits p, q and r exactly, so the clip on the full
			// quadrilateral p, q, o, r trims the strip at its fourth corner.
			GeneralPath clip = new GeneralPath();
			clip.moveTo( (float) p.getX(), (float) p.getY() );
			clip.lineTo( (float) q.getX(), (float) q.getY() );
			clip.lineTo( (float) o.getX(), (float) o.getY() );
			clip.lineTo( (float) r.getX(), (float) r.getY() );
			clip.closePath();
			result[ i ] = new ImageInstruction( frameIndex, transform, clip );
		}
		return result;
	}
	
	private static Point2D lerp( double x0, double y0, double x1, double y1, double f )
	{
		return new Point2D.Double( x0 + ( x1 - x0 ) * f, y0 + ( y1 - y0 ) * f );
	}
	
	public String toString()
	{
		return "ImageInstruction[ frame=" + frameIndex + ", transform=" + transform
			+ ( clipping != null ? ", clipping=" + clipping.getBounds2D() : "" ) + " ]";
	}
}
