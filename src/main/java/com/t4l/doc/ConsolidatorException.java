package com.t4l.doc;

/**
 * Thrown when a running instance of the program does not answer as expected.
 */
public class ConsolidatorException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried; no cause is attached.
	 */
	public ConsolidatorException(String message) {
		super(message);
	}
}
