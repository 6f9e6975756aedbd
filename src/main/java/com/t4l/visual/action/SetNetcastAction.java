/*
 * Shows or hides subscription links on the netcasts in a set of nodes as one undoable action.
 * doWork saves each VisualNetcast's current visibility once, then applies the new value, and
 * undoWork restores it by index. Every loop skips nodes that are not VisualNetcast. Consecutive
 * actions merge by keeping the earliest saved values.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;

public class SetNetcastAction extends Action {

	boolean newValue;

	boolean[] oldValues;

	public SetNetcastAction(Action.InitiatingActionContext context, boolean newValue) throws LockedException {
		this(context, newValue, null);
	} // end constructor

	public SetNetcastAction(Action.InitiatingActionContext context, DocumentNode[] obj, boolean newValue) throws LockedException {
		this(context, obj, newValue, null);
	}

	public boolean isVisual(ActionContext context){
		return false;
	}

	public SetNetcastAction(Action.InitiatingActionContext context, boolean newValue, Object eventKey) throws LockedException {
		this(context, context.getSelectionModel().getSelection(), newValue, eventKey);
	}

	public SetNetcastAction(Action.InitiatingActionContext context, DocumentNode[] obj, boolean newValue, Object eventKey) throws LockedException {

		super(context, obj, eventKey);

		this.newValue = newValue;

		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
		} // endif

	} // end constructor

	/**
	 * Works in two passes: it counts the VisualNetcast entries to size the array, then copies them
	 * in input order.
	 */
	public static VisualNetcast[] isolateNetcasts(Object[] array) {

		int ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualNetcast) {
				ctr++;
			} // endif
		} // end i loop

		VisualNetcast[] result = new VisualNetcast[ctr];
		ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualNetcast) {
				result[ctr++] = (VisualNetcast) array[i];
			} // endif
		} // end i loop

		return result;

	} // end method isolateNetcasts

	protected void doWork(ActionContext context) throws Exception {

		Object[] obj = getChangedObjects(context);

		// Captured only on the first doWork, so a redo keeps the state from before the first
		// change.
		if (oldValues == null) {
			// Indexed in parallel with getChangedObjects. Entries for nodes that are not netcasts
			// stay false and are never read back, because undoWork skips the same nodes.
			oldValues = new boolean[obj.length];
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualNetcast)
					oldValues[i] = ((VisualNetcast) obj[i]).isSubscriptionLinksVisible();
			} // end i loop
		} //endif

		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualNetcast)
				((VisualNetcast) obj[i]).setSubscriptionLinksVisible(newValue);
		} // end i loop


    } // end doWork(ActionContext)

	protected void undoWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualNetcast)
				((VisualNetcast) obj[i]).setSubscriptionLinksVisible(oldValues[i]);
		} // end i loop

	} // end undoWork(ActionContext)

	/**
	 * Always merges, adopting the earlier saved values so that one undo returns past both actions.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetNetcastAction other = (SetNetcastAction) earlierAction;
		this.oldValues = other.oldValues;
		return true;
	}

} // end class SetNetcastAction
