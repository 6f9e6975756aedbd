package com.t4l.visual.action;

/**
 * Thrown when a change would break a constraint of the document, such as moving a member off a
 * canvas that keeps its members inside. It is not reported to the user as an error.
 */
public class ConstraintsException extends RuntimeException {
	/**
	 * Unchecked, so it can pass through action code without being declared.
	 */
	private static final long serialVersionUID = 1L;

	public ConstraintsException() {
		super();
	}

	public ConstraintsException(String message) {
		super(message);
	}
}
