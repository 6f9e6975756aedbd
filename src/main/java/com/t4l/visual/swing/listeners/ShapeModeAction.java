/*
 * An asynchronous action that touches no document nodes and whose do and undo steps are empty. It
 * refuses to merge with any earlier action and reports itself as not visual.
 */
package com.t4l.visual.swing.listeners;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;

/**
 * An action that does nothing.
 * 
 */
public class ShapeModeAction extends AsynchronousAction
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The LockedException declared here can only come from the superclass constructor, since this
	 * body does nothing else.
	 */
	public ShapeModeAction(InitiatingActionContext context) throws LockedException
	{
		// An empty node array means the action covers no document nodes.
		super(context, new DocumentNode[0]);
	}

	/* (non-Javadoc)
	 * @see com.t4l.action.Action#concatenateAfter(com.t4l.action.Action.ActionContext, com.t4l.action.Action)
	 */
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction)
	{
		// Returning false keeps this action from being merged onto the one before it.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.action.Action#doWork(com.t4l.action.Action.ActionContext)
	 */
	protected void doWork(ActionContext context) throws Exception
	{

	}

	/* (non-Javadoc)
	 * @see com.t4l.action.Action#undoWork(com.t4l.action.Action.ActionContext)
	 */
	protected void undoWork(ActionContext context) throws Exception
	{

	}

	/* (non-Javadoc)
	 * @see com.t4l.action.AsynchronousAction#isVisual(com.t4l.action.Action.ActionContext)
	 */
	public boolean isVisual(ActionContext context)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.action.Action#abortIfLocked()
	 */
	public boolean abortIfLocked()
	{
		return false;
	}

}
