/*
 * Moves the anchor point of one or more bubbles as an undoable action that merges with earlier
 * anchor moves. doWork remembers the first bubble's anchor once and sets every changed bubble to
 * the new point. undoWork sets all of them back to the remembered point. A hook registered at
 * construction resets the handles of every transform control in the editor.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;

import java.awt.geom.Point2D;
import java.util.Collection;

class SetBubbleAnchorAction extends Action
{
	public SetBubbleAnchorAction(InitiatingActionContext context, VisualBubble bubble, Point2D anchor, Object eventKey) throws LockedException
	{
		super(context, new DocumentNode[] { bubble }, eventKey);
		
		// Kept as a serializable copy of the passed point.
		newAnchor = new SerializablePoint2D(anchor);
		addActionHook(new Runnable()
		{
			public void run()
			{
				DocumentEditor docEditor = context.getDocumentEditor();

				// Reset the transform handles
				VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
				for(VisualTransformControls v : vtc)
				{
					v.resetHandles();
				}
			}
		});
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		SetBubbleAnchorAction a = (SetBubbleAnchorAction)earlierAction;
		// Inherit the earlier move's starting anchor so that undoing the merged drag returns to
		// where it began.
		oldAnchor = a.oldAnchor;
		return true;
	}
	
	public Collection<? extends Lock> getRequiredLocks(ActionContext context)
	{
		DocumentNode[] changed = getChangedObjects(context, false);
		return DocumentNodeLock.lockDescendants(changed);
	}

	protected void doWork(ActionContext context) throws Exception
	{
		DocumentNode[] changed = getChangedObjects(context);
		
		// Only the first bubble's anchor is saved, and undo applies that one point to every
		// changed bubble.
		if(oldAnchor == null) oldAnchor = new SerializablePoint2D(((VisualBubble)changed[0]).getBubbleAnchor());
		
		for(int a=0; a<changed.length; a++)
		{
			((VisualBubble)changed[a]).setBubbleAnchor(newAnchor);
		}
	}

	protected void undoWork(ActionContext context) throws Exception
	{
		DocumentNode[] changed = getChangedObjects(context);
		
		for(int a=0; a<changed.length; a++)
		{
			((VisualBubble)changed[a]).setBubbleAnchor(oldAnchor);
		}
	}

	SerializablePoint2D newAnchor;
	SerializablePoint2D oldAnchor;
	
	private static final long serialVersionUID = 1L;
}
