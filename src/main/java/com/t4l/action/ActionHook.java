package com.t4l.action;

/**
 * Runs after an action is done, undone or redone.
 */
public interface ActionHook {
	/**
	 * Receives the action together with the context it was applied in.
	 */
	public void run(Action.ActionContext context, Action action);
}
