package com.t4l.action;

/**
 * Thrown when an action is created for components that are locked.
 */
public class LockedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Default message for callers that give no specific reason.
	 */
	public LockedException() {
		super("The object is locked.");
	}

	public LockedException(String message) {
		super(message);
	}
}
