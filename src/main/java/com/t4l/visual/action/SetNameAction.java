/*
 * Renames every Nameable node in a set as one undoable action. The constructor keeps only Nameable
 * nodes and rejects an empty result. doWork saves each node's old name once, in changed-object
 * order, then sets the new name on all of them; undoWork restores the names by the same index.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

public class SetNameAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;

	String newValue;

	String[] oldValues;

	public SetNameAction(Action.InitiatingActionContext context, String newValue) throws LockedException {
		this(context, newValue, null);
	} // end constructor
             
	public SetNameAction(Action.InitiatingActionContext context, DocumentNode[] obj, String newValue) throws LockedException {
		this(context, obj, newValue, null);
	}

	public boolean isVisual(ActionContext context){
		return false;
	}

	public SetNameAction(Action.InitiatingActionContext context, String newValue, Object eventKey) throws LockedException {
		this(context, context.getSelectionModel().getSelection(), newValue, eventKey);
	}

	public SetNameAction(Action.InitiatingActionContext context, DocumentNode[] obj, String newValue, Object eventKey) throws LockedException {

		super(context, isolateNameables(obj), eventKey);

		this.newValue = newValue;

		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
		} // endif

	} // end constructor

	/**
	 * Works in two passes. The first counts the Nameable entries so the result array is sized
	 * exactly, and the second copies them in input order; five nodes of which two are Nameable
	 * give a two-element array.
	 */
	public static DocumentNode[] isolateNameables(DocumentNode[] array) {

		int ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof Nameable) {
				ctr++;
			} // endif
		} // end i loop

		DocumentNode[] result = new DocumentNode[ctr];
		ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof Nameable) {
				result[ctr++] = array[i];
			} // endif
		} // end i loop

		return result;

	} // end static method isolateNameables

	protected void doWork(ActionContext context) throws Exception {

		Object[] obj = getChangedObjects(context);

		// Filled only on the first run, so a redo keeps the names from before the first change.
		if (oldValues == null) {
			oldValues = new String[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldValues[i] = ((Nameable) obj[i]).getName();
			} // end i loop
		} //endif

		for (int i = 0; i < obj.length; i++) {
			((Nameable) obj[i]).setName(newValue);
		} // end i loop


    } // end doWork(ActionContext)

	protected void undoWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			((Nameable) obj[i]).setName(oldValues[i]);
		} // end i loop

	} // end undoWork(ActionContext)

	/**
	 * Always merges, taking the earlier action's saved names so that one undo goes back past both
	 * renames.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetNameAction other = (SetNameAction) earlierAction;
		this.oldValues = other.oldValues;
		return true;
	}
	
} // end class SetNameAction
