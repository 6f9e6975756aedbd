package com.t4l.action;

import java.util.EventObject;

/**
 * Describes an action that an ActionManager has done, undone or redone.
 */
public class ActionManagerEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	final ActionManager.ActionType type;

	/**
	 * Transient, so a deserialized event comes back with a null context.
	 */
	final transient Action.ActionContext context;

	final boolean selfAction;

	public ActionManagerEvent(Action action, ActionManager.ActionType type, Action.ActionContext context,
			boolean isSelfAction) {
		// The action is the event source, and getSourceAction casts it back.
		super(action);
		this.type = type;
		this.context = context;
		this.selfAction = isSelfAction;
	}

	public Action getSourceAction() {
		return (Action) getSource();
	}

	public ActionManager.ActionType getType() {
		return type;
	}

	public Action.ActionContext getContext() {
		return context;
	}

	/** Whether the action was started here rather than by another collaborator. */
	public boolean isSelfAction() {
		return selfAction;
	}
}
