package com.t4l;

/**
 * An internal fault, later turned into a message the user can understand.
 */
public class TechnicalException extends RuntimeException {
	/**
	 * Unchecked, so it passes through methods that declare no exceptions.
	 */
	private static final long serialVersionUID = 1L;

	public TechnicalException() {
		super();
	}

	public TechnicalException(String message) {
		super(message);
	}

	public TechnicalException(Throwable cause) {
		super(cause);
	}

	public TechnicalException(String message, Throwable cause) {
		super(message, cause);
	}
}
