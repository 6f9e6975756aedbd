package com.t4l;

/**
 * A condition worth noting while debugging; the error handlers ignore it.
 */
public class DebuggerException extends RuntimeException {
	/**
	 * Unchecked, so it passes through methods that declare no exceptions.
	 */
	private static final long serialVersionUID = 1L;

	public DebuggerException() {
		super();
	}

	public DebuggerException(String message) {
		super(message);
	}

	public DebuggerException(Throwable cause) {
		super(cause);
	}

	public DebuggerException(String message, Throwable cause) {
		super(message, cause);
	}
}
