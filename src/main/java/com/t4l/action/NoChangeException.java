package com.t4l.action;

/**
 * Thrown when an action would not change anything, so there is nothing to record.
 */
public class NoChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Default message for callers that give no specific reason.
	 */
	public NoChangeException() {
		super("The action would not change anything.");
	}

	public NoChangeException(String message) {
		super(message);
	}
}
