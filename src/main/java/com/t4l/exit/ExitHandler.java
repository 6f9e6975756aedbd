package com.t4l.exit;

/**
 * Asked to end the program when the user chooses to quit.
 */
public interface ExitHandler {
	/**
	 * The implementation ends the program itself, if it decides to.
	 */
	public void exit();
}
