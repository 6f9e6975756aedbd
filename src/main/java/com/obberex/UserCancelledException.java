package com.obberex;

/**
 * The older name of com.t4l.UserCancelledException, which the error manager also checks for; it
 * is the same exception.
 */
public class UserCancelledException extends com.t4l.UserCancelledException {
	/**
	 * Pinned so serialized instances still load after the class changes.
	 */
	private static final long serialVersionUID = 1L;
}
