package com.t4l.visual.action;

/**
 * Thrown when a key event or text cannot be turned into an edit of a text box.
 */
public class InvalidKeyActionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is meant to be shown, and says which key or text could not be used.
	 */
	public InvalidKeyActionException(String message) {
		super(message);
	}
}
