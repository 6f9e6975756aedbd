/*
 * Copies a path's segments into a growable list so they can be replayed, read by index, edited and
 * removed, unlike the one-pass PathIterator it is filled from. Each segment is stored as an Entry
 * holding its type and its own copy of six coordinates. A cursor serves the PathIterator methods,
 * and reset or setPosition moves it so the same path can be walked again. Copies made by the copy
 * constructor or clone get their own entries, so editing a copy leaves the source untouched.
 */
package com.welvovo.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.Vector;

public class VectorPathIterator implements PathIterator
{
	class Entry 
	{
	 	int type;		
		double coords[];
		
		public Entry( int type , double coordinates[] )
		{
		    this.type = type;
			
        	assign( coordinates );
		}
		
		/**
		 * Allocates only on the first call, sized to that array; later calls copy into the same
		 * array, so they must not pass a longer one.
		 */
		public void assign( double coordinates[] )
		{
			if( coords == null )
			{
				coords = new double [ coordinates.length ];
			}
			
			System.arraycopy( coordinates , 0 , coords , 0 , coordinates.length );
		}		
		
		public Entry( Entry src )
		{
		    this.type  = src.type;
			
		    assign( src.coords );
		}
		
		public Object clone()
		{
			return new Entry( this );
		}
		
	}				
	
	/**
	 * Holds Entry objects in path order; the cursor and every index-based method refer to
	 * positions in this list.
	 */
	Vector data = new Vector();
	
    public Object clone()
	{
		return new VectorPathIterator( this );
	}
	
	/**
	 * Each entry is cloned so the two iterators share no coordinate arrays, and the copy's cursor
	 * starts at the beginning, not at the source's position.
	 */
	public VectorPathIterator( VectorPathIterator src )
	{
		for( int i = 0 ; i < src.data.size() ; i++ )
		{
			data.add( ((Entry)src.data.get(i)).clone() );
		}
		
		windingRule = src.windingRule;
		ctr         = 0;
	}
	
	
	public VectorPathIterator( Shape shape )	
	{
		this( shape , null ); 
	}
	
	public VectorPathIterator( Shape shape , AffineTransform at )
	{
		this( shape.getPathIterator( at ) );
	}
	
   public VectorPathIterator() 
	{
	}	
	
	public VectorPathIterator( Shape shape , AffineTransform at , double flatness)
	{
		this( shape.getPathIterator( at , flatness ) );
	}
	
	public VectorPathIterator( PathIterator pi )
	{
		this();
		windingRule = pi.getWindingRule();
		while( !pi.isDone() )
		{
			// A fresh zeroed array per segment: a SEG_LINETO fills only slots 0 and 1, so slots 2
			// to 5 stay 0.
			double tmp[] = {0,0,0,0,0,0};
			int type = pi.currentSegment( tmp );
						
			data.add( new Entry( type , tmp ) );
			
			pi.next();
		}
	}
	
	/**
	 * Passing -1 picks the type from position: on an empty path the point becomes SEG_MOVETO, and
	 * after that each one becomes SEG_LINETO.
	 */
	public void add( int type , double coords[] )
	{	
		if( type == -1 )
		{
			if( getSize() == 0 )
			{
				type = PathIterator.SEG_MOVETO;
			}
			else
			{
				type = PathIterator.SEG_LINETO;
			}
		}
		data.add( new Entry( type , coords ) );
	}	
	
	public void setSegment( int i , double coords[] )
	{
		Entry tmpEntry = (Entry)data.get( i );
		
		tmpEntry.assign( coords );
	}
	
	public void setSegment( int i , float coords[] )
	{
		setSegment( i , new double [] { coords[ 0 ] , coords[ 1 ] , coords[ 2 ] , coords[ 3 ] , coords[ 4 ] , coords[ 5 ] } );
	}	
	
	/**
	 * The float array needs at least six elements, because all six are widened and copied.
	 */
	public void add( int type , float coords[] )
	{		
		add( type , new double [] { (double)coords[ 0 ] , (double)coords[ 1 ] , (double)coords[ 2 ] , (double)coords[ 3 ] , (double)coords[ 4 ] , (double)coords[ 5 ] } );
	} 
	
	int ctr = 0;
	
	int windingRule = PathIterator.WIND_EVEN_ODD;

	/**
	 * Implements PathIterator
	*/

	public void reset() 
	{
		ctr = 0;
	}

	public boolean isDone() 
	{
		return ctr == data.size();
	}

	public void next() 
	{
		ctr++;
	}

	public int currentSegment(double coords[]) 
	{
		return getSegment( ctr , coords );
	}
	
	/**
	 * Reads all six slots, so every stored entry must hold at least six coordinates.
	 */
	public int getSegment( int i , double coords[] )
	{
		Entry tmpEntry = (Entry)data.get( i );
         
			
		coords[ 0 ] = tmpEntry.coords[ 0 ];	
		coords[ 1 ] = tmpEntry.coords[ 1 ];	
		coords[ 2 ] = tmpEntry.coords[ 2 ];	
		coords[ 3 ] = tmpEntry.coords[ 3 ];	
		coords[ 4 ] = tmpEntry.coords[ 4 ];	
		coords[ 5 ] = tmpEntry.coords[ 5 ];	
			
		return tmpEntry.type;		
	}
	
	public int getSegment( int i , float coords[] )
	{
		Entry tmpEntry = (Entry)data.get( i );
			
		coords[ 0 ] = (float)tmpEntry.coords[ 0 ];	
		coords[ 1 ] = (float)tmpEntry.coords[ 1 ];	
		coords[ 2 ] = (float)tmpEntry.coords[ 2 ];	
		coords[ 3 ] = (float)tmpEntry.coords[ 3 ];	
		coords[ 4 ] = (float)tmpEntry.coords[ 4 ];	
		coords[ 5 ] = (float)tmpEntry.coords[ 5 ];	
			
		return tmpEntry.type;		
	}
	
	public int currentSegment(float coords[]) 
	{
		return getSegment( ctr , coords );
	}
		
		

	public int getWindingRule() 
	{
		return windingRule;
	}
	 
	/**
	 * Returns true only when the rule actually changes.
	 */
	public boolean setWindowRule( int rule )
	{ 
		if( rule == windingRule )
		{
			return false;
		}
		
		windingRule = rule; 
		
		return true;
	}

	public int getSize()
	{
		return data.size();
	}
	
	/**
	 * Valid positions run from 0 to getSize() minus 1; returns false when the cursor is already
	 * there.
	 */
	public boolean setPosition( int newPos )
	{
		if( newPos < 0 )
		{
			throw new IllegalArgumentException( "Illegal attempt to set the position to a value less than zero. (" + newPos + ")" );
		}
		else
		if( newPos >= data.size() )
		{
			throw new IllegalArgumentException( "Illegal attempt to set the position to a value greater than the number of entries.  ( i = " + newPos + " getSize() = " + data.size() + ")" );
		}		
		else
		if( ctr == newPos )
		{
			return false;
		}
		else
		{
			ctr = newPos;
			
			return true;
		}	
	}
	
	/**
	 * Returns the segment's first coordinate pair, which for a curve is its first control point
	 * rather than its end point.
	 */
	public float getSegmentX( int i )
	{
		return (float)((Entry)data.get( i )).coords[ 0 ];
	}
	
	
	public float getSegmentY( int i )
	{
		return (float)((Entry)data.get( i )).coords[ 1 ];		
	}	
	
	public float [] getSegment( int i )
	{
		Entry tmpEntry = (Entry)data.get( i );
		
		return new float [] { (float)tmpEntry.coords[0] , (float)tmpEntry.coords[1] , (float)tmpEntry.coords[2] , (float)tmpEntry.coords[3] , (float)tmpEntry.coords[4] , (float)tmpEntry.coords[5] };
	}	
	
	public int getSegmentType( int i )
	{
		return ((Entry)data.get( i )).type;
	}	
	
	/**
	 * Later entries shift down by one and the cursor is not adjusted, so removing at or before it
	 * changes which segment is current.
	 */
	public Object remove( int i )
	{
		return data.remove( i );
	}
}
