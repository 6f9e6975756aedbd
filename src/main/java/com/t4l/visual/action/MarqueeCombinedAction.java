/*
 * Wraps several actions into one marquee action. Every constructor and override passes straight to
 * CombinedAction, so combining, doing, undoing and selection bookkeeping behave exactly as there;
 * only the type differs.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;

public class MarqueeCombinedAction extends CombinedAction {

	/**
	 * Fixed serialization ID; changing it makes instances serialized earlier unreadable.
	 */
	public static final long serialVersionUID = -238468291L;

	public MarqueeCombinedAction(InitiatingActionContext actionContext,
			Action action1, Action action2) throws LockedException {
		super(actionContext, action1, action2);
	}

	public MarqueeCombinedAction(InitiatingActionContext actionContext,
			Action[] actions) throws LockedException {
		super(actionContext, actions);
	}

	public MarqueeCombinedAction(InitiatingActionContext actionContext,
			DocumentNode[] objects, Action[] actions) throws LockedException {
		super(actionContext, objects, actions);
	}

	@Override
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return super.concatenateAfter(context, earlierAction);
	}

	@Override
	protected void doWork(ActionContext context) throws Exception {
		super.doWork(context);
	}

	@Override
	public void setSelectionBeforeAction(DocumentNode[] newObjects) {
		super.setSelectionBeforeAction(newObjects);
	}

	@Override
	protected void undoWork(ActionContext context) throws Exception {
		super.undoWork(context);
	}

}
