package com.t4l;

/**
 * Thrown when the user cancels an operation; the error manager does not report it.
 */
public class UserCancelledException extends RuntimeException {
	/**
	 * Unchecked, so a cancel can unwind through code that declares no exceptions.
	 */
	private static final long serialVersionUID = 1L;

	public UserCancelledException() {
		super();
	}

	public UserCancelledException(String message) {
		super(message);
	}

	public UserCancelledException(Throwable cause) {
		super(cause);
	}

	public UserCancelledException(String message, Throwable cause) {
		super(message, cause);
	}
}
