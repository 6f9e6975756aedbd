package com.t4l.error;

/**
 * Handles errors passed to the ErrorManager.
 */
public interface ErrorHandler {
	/**
	 * @return true if the throwable was handled, so no other handler is asked.
	 */
	public boolean handleThrowable(Object source, Throwable t);
}
