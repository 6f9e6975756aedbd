package com.welvovo.animation2d.handler.swf;

/**
 * The movie would define more than 32000 objects.
 */
public class FSObjectLimitException extends FSSizeLimitException {
	/**
	 * The fixed message names the 32000 object limit; no arguments needed.
	 */
	public FSObjectLimitException() {
		super("The movie would define more than 32000 objects.");
	}
}
