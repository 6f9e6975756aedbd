package com.t4l.error;

/**
 * An error whose message is shown to the user, without a report.
 */
public class NonReportedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * ReportableErrorHandler never offers a report for this, nor for anything it causes.
	 */
	public NonReportedException() {
		super();
	}

	public NonReportedException(String message) {
		super(message);
	}

	public NonReportedException(Throwable cause) {
		super(cause);
	}

	public NonReportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
