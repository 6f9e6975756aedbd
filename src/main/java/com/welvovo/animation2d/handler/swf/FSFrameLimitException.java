package com.welvovo.animation2d.handler.swf;

/**
 * The movie would have more than 16000 frames.
 */
public class FSFrameLimitException extends FSSizeLimitException {
	/**
	 * The fixed message names the 16000 frame limit; no arguments needed.
	 */
	public FSFrameLimitException() {
		super("The movie would have more than 16000 frames.");
	}
}
