package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;

import java.util.Hashtable;

/**
 * Undoable action that makes the selected visual components cloneable or not, recording each
 * one's former state so undo can restore it.
 */
public class SetCloneableAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;

	final boolean newState;

	/**
	 * Former states keyed by node ID. This stays null until the first doWork.
	 */
	Hashtable<Long, Boolean> originals;

	public SetCloneableAction(Action.InitiatingActionContext context, boolean newState) throws LockedException {
		// Only the VisualComponents of the selection, narrowed by filterRootObjects, become the
		// changed objects.
		super(context, isolateComponents(context.getSelectionModel().getSelection()));
		this.newState = newState;
		// A selection with nothing to change is refused here rather than recorded as an empty undo
		// step.
		if (getChangedObjects(context).length == 0)
			throw new IllegalArgumentException("No objects in the selection were VisualComponents, or the selection was empty.");
	}

	/** Locked components can be changed too. */
	public boolean abortIfLocked() {
		return false;
	}

	static DocumentNode[] isolateComponents(DocumentNode[] selection) {
		return DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.isolateInstancesOf(selection, VisualComponent.class));
	}

	/**
	 * Each change stays an undo step of its own and is never merged with an earlier action.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context) {
		DocumentNode[] obj = getChangedObjects(context);
		// The former states are taken only on the first run, so a redo keeps the states from
		// before the first change.
		if (originals == null) {
			originals = new Hashtable<Long, Boolean>();
			for (int i = 0; i < obj.length; i++)
				originals.put(obj[i].getID(), ((VisualComponent) obj[i]).isCloneable());
		}
		for (int i = 0; i < obj.length; i++)
			((VisualComponent) obj[i]).setCloneable(newState);
	}

	protected void undoWork(ActionContext context) {
		DocumentNode[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			// An object with no recorded state is left as it is.
			Boolean b = originals.get(obj[i].getID());
			if (b != null)
				((VisualComponent) obj[i]).setCloneable(b.booleanValue());
		}
	}
}
