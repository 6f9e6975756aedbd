package com.t4l;

/**
 * An error whose message is fit to be shown to the user as it is.
 */
public class UserFriendlyException extends RuntimeException {
	/**
	 * Unchecked, so it can be thrown from methods that declare no exceptions.
	 */
	private static final long serialVersionUID = 1L;

	public UserFriendlyException() {
		super();
	}

	public UserFriendlyException(String message) {
		super(message);
	}

	public UserFriendlyException(Throwable cause) {
		super(cause);
	}

	public UserFriendlyException(String message, Throwable cause) {
		super(message, cause);
	}
}
