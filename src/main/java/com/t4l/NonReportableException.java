package com.t4l;

/**
 * An error shown to the user but not offered for reporting.
 */
public class NonReportableException extends RuntimeException {
	/**
	 * Unchecked, so it can be thrown from methods that declare no exceptions.
	 */
	private static final long serialVersionUID = 1L;

	public NonReportableException() {
		super();
	}

	public NonReportableException(String message) {
		super(message);
	}

	public NonReportableException(Throwable cause) {
		super(cause);
	}

	public NonReportableException(String message, Throwable cause) {
		super(message, cause);
	}
}
