/*
 * Sets one alpha on every node implementing HasTransparency. On the first doWork it records each
 * node's old alpha so undo can restore them by index. The selection after the action is set to the
 * selection before it. When actions merge, the earlier action's recorded alphas are adopted, so
 * one undo returns to the values before the whole sequence.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

public class SetTransparencyAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	
	Float newTransparency;
	/**
	 * Old alphas in the same order as the changed objects; null until the first doWork.
	 */
	Float oldTransparencies[];


	public SetTransparencyAction(InitiatingActionContext context, DocumentNode obj[],
			float newTransparency, Object eventKey) throws LockedException {
		// Boxes the primitive value and delegates to the Float constructor.
		this(context, obj, new Float(newTransparency), eventKey);
	}
	
	public SetTransparencyAction(InitiatingActionContext context, DocumentNode obj[],
			Float newTransparency, Object eventKey) throws LockedException {
		super(context, isolateTransparentObjects(obj), eventKey);
		this.newTransparency = newTransparency;
		
		// Throws IllegalArgumentException when no node in the input implements HasTransparency.
		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Illegal attempt to change the transparency when there are no visual members provided.");
		}
		
		// Keeps the selection unchanged across the action.
		this.setSelectionAfterAction( this.getSelectionBeforeAction(context) );
	}

	public static DocumentNode[] isolateTransparentObjects(DocumentNode obj[]) {
		return DocumentNodeUtils.isolateInstancesOf(obj, HasTransparency.class);			
	}
	
	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		final SetTransparencyAction other = (SetTransparencyAction)earlierAction;
		// Assumes the earlier action is also a SetTransparencyAction and always accepts the merge.
		this.oldTransparencies = other.oldTransparencies;
		return true;
	}
	


	public void doWork(ActionContext context) {
		final Object[] obj = getChangedObjects(context);

		// Alphas are recorded only once, so a redo does not overwrite them with values this action
		// already changed.
		if (oldTransparencies == null) {
			oldTransparencies = new Float[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldTransparencies[i] = new Float(((HasTransparency)obj[i]).getAlpha());
			}
		}
		
		for (int i = 0; i < obj.length; i++) {
			((HasTransparency)obj[i]).setAlpha(newTransparency);
		}
	}
	


	public void undoWork(ActionContext context) {
		// Relies on oldTransparencies having been filled by doWork or taken over in a merge.
		final Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			((HasTransparency)obj[i]).setAlpha(oldTransparencies[i]);
		}
	}

}
