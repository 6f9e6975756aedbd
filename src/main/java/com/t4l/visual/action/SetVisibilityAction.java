/*
 * Shows or hides every VisualMember it is given. On the first doWork it records each member's
 * visibility in a map keyed by member ID, and undo looks each member up there rather than relying
 * on array order. The action never merges with an earlier one and does not abort on locked
 * members.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

/**
 * Makes all VisualMembers in a selection either invisible or visible.
 */
public class SetVisibilityAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Maps member ID to that member's visibility before the first doWork; null until then.
	 */
	Hashtable<Long, Boolean> originals;
	boolean newState;

	public SetVisibilityAction(Action.InitiatingActionContext context, boolean newState)
			throws LockedException {
		// Drops non-VisualMember entries from the current selection before delegating.
		this(context, isolateVisualMembers(context.getSelectionModel().getSelection()), newState);
	}

	public SetVisibilityAction(InitiatingActionContext context, VisualMember member, boolean newState)
			throws LockedException {
		this(context, new VisualMember[] { member }, newState);
	}

	public SetVisibilityAction(InitiatingActionContext context, VisualMember[] members,
			boolean newState) throws LockedException {
		super(context, members);
		this.newState = newState;

		// An empty selection, or one with no VisualMembers, throws RuntimeException.
		if (getChangedObjects(context).length == 0) {
			throw new RuntimeException(
					"No objects in the selection were VisualComponents, or the selection was empty.");
		}
	}

	/**
	 * Proceeds even when members are locked.
	 */
	public boolean abortIfLocked() {
		return false;
	}

	/**
	 * Returns all the VisualMembers in an array.
	 * 
	 * @param obj the objects to filter
	 * @return the VisualMembers, in their original order
	 */
	public static VisualMember[] isolateVisualMembers(Object[] obj) {
		// Counts first so the array has the exact size, then fills it in the original order.
		int ctr = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualMember)
				ctr++;
		VisualMember[] c = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualMember)
				c[ctr++] = (VisualMember) obj[i];
		return c;
	}

	/**
	 * Never merges, so each visibility change is undone on its own.
	 */
	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	public void doWork(ActionContext context) {
		final Object obj[] = getChangedObjects(context);
		// Recorded only once, so a redo does not capture states this action already set.
		if (originals == null) {
			originals = new Hashtable<Long, Boolean>();
			for (int i = 0; i < obj.length; i++) {
				VisualMember c = (VisualMember) obj[i];
				originals.put(new Long(c.getID()), new Boolean(c.isVisible()));
			}
		}

		for (int i = 0; i < obj.length; i++) {
			VisualMember c = (VisualMember) obj[i];
			c.setVisible(newState);
		}
	}

	public void undoWork(ActionContext context) {
		final Object obj[] = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			VisualMember c = (VisualMember) obj[i];
			// The saved value is found by the member's ID.
			Boolean b = originals.get(new Long(c.getID()));
			c.setVisible(b);
		}
	}
}
