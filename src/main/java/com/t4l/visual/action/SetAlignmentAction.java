/*
 * Sets the text alignment of every text-bearing node in a selection as an undoable action.
 * isolateTextBoxes reduces the given objects to HasText nodes, unwrapping a scroll pane to its
 * first child, and the constructor throws if none remain. doWork saves each node's alignment on
 * its first run only, then applies the new value. undoWork restores by array position, so it needs
 * getChangedObjects to return the nodes in the same order each time.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;

public class SetAlignmentAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;

	public SetAlignmentAction(Action.InitiatingActionContext context, int newAlignment) throws LockedException {
		this(context, context.getSelectionModel().getSelection(), newAlignment);
	}
	
	public SetAlignmentAction(Action.InitiatingActionContext context, Object[] obj, int newAlignment) throws LockedException {
		super(context, isolateTextBoxes(obj));
		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Illegal attempt to change the alignment when " +
					"there are no text boxes provided.");
		}
		this.newAlignment = newAlignment;
	}
	
	/**
	 * Replaces scroll panes with their first child inside the passed array itself, then counts
	 * HasText entries and copies them in a second pass, so the result has no empty slots.
	 */
	public static DocumentNode[] isolateTextBoxes(Object[] array) {
		int ctr = 0;
		for (int a = 0; a < array.length; a++) {
			if (array [a] instanceof VisualScrollPane) {
				array [a] = ((VisualScrollPane) array [a]).getChildAt(0);
			}
			if (array [a] instanceof HasText) {
				ctr++;
			}
		}
		DocumentNode[] f = new DocumentNode [ctr];
		ctr = 0;
		for (int a = 0; a < array.length; a++) {
			if (array [a] instanceof HasText) {
				f[ctr++] = (DocumentNode) array [a];
			}
		}
		return f;
	}
	
	int newAlignment;
	
	/**
	 * Parallel to the isolated text boxes by index; filled once, so a redo keeps the alignments
	 * from before the first run.
	 */
	int[] oldAlignment;
	
	/**
	 * Each alignment change stays its own undo step.
	 */
	public boolean concatenateAfter(Action.ActionContext context, Action a) {
		return false;
	}
	
	public void doWork(Action.ActionContext context) {
		Object[] obj = isolateTextBoxes(getChangedObjects(context));
		if (oldAlignment == null) {
			oldAlignment = new int [obj.length];
			for (int a = 0; a < obj.length; a++) {
				oldAlignment [a] = ((HasText) obj[a]).getAlignment();
			}
		}
		
		for (int a = 0; a < obj.length; a++) {
			((HasText) obj[a]).setAlignment(newAlignment);
		}
	}
	
	public void undoWork(Action.ActionContext context) {
		Object[] obj = isolateTextBoxes(getChangedObjects(context));
		for (int a = 0; a < obj.length; a++) {
			((HasText) obj[a]).setAlignment(oldAlignment [a]);
		}
	}
}
