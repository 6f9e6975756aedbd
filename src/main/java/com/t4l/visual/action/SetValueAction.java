/*
 * Writes one value under one key on each given node. On the first doWork it keeps each node's
 * previous value, and undo writes those back by index. The constructors take the context's current
 * selection, a single node or an array. Merging adopts the earlier action's saved values, so undo
 * restores the state before the whole sequence.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;

/**
 * Sets the value of a particular key in a group of document nodes.
 */
public class SetValueAction extends Action {

	String key;
	Object newValue;
	/**
	 * Previous values, aligned by index with the changed objects; null until the first doWork.
	 */
	Object[] oldValues;
	
	public SetValueAction(InitiatingActionContext context, String key, Object newValue, Object eventKey)
		throws LockedException {
		// Uses whatever the context's selection model holds when the action is created.
		this(context, context.getSelectionModel().getSelection(), key, newValue, eventKey);
	}
	
	public SetValueAction(InitiatingActionContext context, DocumentNode node, 
			String key, Object newValue, Object eventKey) throws LockedException {
		this(context, new DocumentNode[]{node}, key, newValue, eventKey);
	}
	
	public SetValueAction(InitiatingActionContext context, DocumentNode[] nodes,
			String key, Object newValue, Object eventKey) throws LockedException {
		super(context, nodes, eventKey);
		this.key = key;
		this.newValue = newValue;
		
		// Throws IllegalArgumentException when the context yields no changed objects.
		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("No objects would be modified by this action.");
		}
	}
	
	protected void doWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		// Values are saved only on the first run, so a redo keeps the true originals.
		if (oldValues == null) {
			oldValues = new Object[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldValues[i] = ((DocumentNode)obj[i]).getValue(key);
			}
		}
		
		for (int i = 0; i < obj.length; i++) {
			((DocumentNode)obj[i]).setValue(key, newValue);
		}
	}

	protected void undoWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			((DocumentNode)obj[i]).setValue(key, oldValues[i]);
		}
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetValueAction other = (SetValueAction)earlierAction;
		// Assumes the earlier action is also a SetValueAction and always accepts the merge.
		oldValues = other.oldValues;
		return true;
	}
	


}
