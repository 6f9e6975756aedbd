package com.welvovo.animation2d.handler.swf;

/**
 * An object would be placed above layer 16000.
 */
public class FSLayerLimitException extends FSSizeLimitException {
	/**
	 * The fixed message names the 16000 layer limit; no arguments needed.
	 */
	public FSLayerLimitException() {
		super("An object would be placed above layer 16000.");
	}
}
