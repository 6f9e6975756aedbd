/*
 * Changes the background fill of the selected document nodes as an undoable action, either setting
 * a colour (and switching the fill on) or only switching the fill on or off. doWork records each
 * fillable node's active flag and colour once, keyed by node ID, then applies the change. undoWork
 * restores each node from that record. concatenateAfter lets a same-type action adopt an earlier
 * action's record, so undoing the merged action returns to the state before the first one.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.util.Hashtable;

public class SetBackgroundFillAction extends Action
{
	/**
	 * Counts first and then copies, so the array has exactly the matching length, keeps input
	 * order and is empty when nothing matches.
	 */
	public static BackgroundFillable[] isolateBackgroundFillables( final Object[] objects )
	{
		int count = 0;
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[i] instanceof BackgroundFillable )
				count++;
		
		final BackgroundFillable[] result = new BackgroundFillable[count];
		count = 0;
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[i] instanceof BackgroundFillable )
				result[count++] = (BackgroundFillable)objects[i];
		return result;
	}

	public static final int TYPE_SET_COLOR = 0;
	public static final int TYPE_SET_STATE = 1;

	/**
	 * Maps Long node IDs to Entry snapshots; stays null until the first doWork.
	 */
	Hashtable originals;
	Color newFill;
	boolean newState;

	/**
	 * Selects whether doWork applies newFill or newState.
	 */
	public final int type;

	public SetBackgroundFillAction( final InitiatingActionContext context, final DocumentNode[] selection, final Color newFill, final Object eventKey ) throws IllegalArgumentException, LockedException
	{
		super( context, selection, eventKey );
		this.newFill = newFill;
		this.type = TYPE_SET_COLOR;
	}
	
	public SetBackgroundFillAction( final InitiatingActionContext context, final DocumentNode[] selection, final boolean newState ) throws IllegalArgumentException, LockedException
	{
		super( context, selection );
		this.newState = newState;
		this.type = TYPE_SET_STATE;
	}
	
	class Entry
	{
		boolean active;
		Color color;
		public Entry( final BackgroundFillable b )
		{
			active = b.isBackgroundFillActive();
			color = b.getBackgroundFill();
		}
		public void restore( final BackgroundFillable b )
		{
			b.setBackgroundFillActive( active );
			b.setBackgroundFill( color );
		}
	}
	
	@Override
	protected boolean isConsideringTree()
	{
		return true;
	}

	public boolean concatenateAfter( final ActionContext context, final Action other )
	{
		final SetBackgroundFillAction otherAction = (SetBackgroundFillAction)other;
		if ( otherAction.type != this.type )
			return false;
		// Adopting the earlier snapshot makes undo restore the values from before both actions.
		this.originals = otherAction.originals;
		return true;
	}

	public void doWork( final ActionContext context )
	{
		final Object[] objects = getChangedObjects( context );
		
		// Only the first run records originals, so a redo does not overwrite them with
		// already-changed values.
		if ( originals == null )
		{
			originals = new Hashtable();
			for ( int i = 0; i < objects.length; i++ )
				if ( objects[i] instanceof BackgroundFillable )
				{
					final Entry e = new Entry( (BackgroundFillable)objects[i] );
					// Keyed by ID rather than by object, so undoWork can match nodes fetched again
					// from the context.
					originals.put( new Long( ((DocumentNode)objects[i]).getID() ), e );
				}
		}
		
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[i] instanceof BackgroundFillable )
				if ( type == TYPE_SET_STATE )
					((BackgroundFillable)objects[i]).setBackgroundFillActive( newState );
				else
				{
					((BackgroundFillable)objects[i]).setBackgroundFill( newFill );
					((BackgroundFillable)objects[i]).setBackgroundFillActive( true );
				}
	}

	public void undoWork( final ActionContext context )
	{
		final Object[] objects = getChangedObjects( context );
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[i] instanceof BackgroundFillable )
			{
				final Object key = new Long( ((DocumentNode)objects[i]).getID() ); 
				final Entry e = (Entry)originals.get( key );
				e.restore( (BackgroundFillable)objects[i] );
			}
	}
}
