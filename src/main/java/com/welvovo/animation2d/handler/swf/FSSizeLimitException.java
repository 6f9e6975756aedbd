package com.welvovo.animation2d.handler.swf;

/**
 * Thrown when a movie would pass one of the limits of the SWF format.
 */
public class FSSizeLimitException extends RuntimeException {
	/**
	 * Unchecked, so the limit exceptions can be thrown without a throws clause.
	 */
	public FSSizeLimitException() {
		super();
	}
	
	public FSSizeLimitException(String message) {
		super(message);
	}
}
