package com.welvovo.animation2d.handler.swf;

/**
 * The frame would be wider or taller than 2880 pixels.
 */
public class FSDimensionLimitException extends FSSizeLimitException {
	/**
	 * The fixed message names the 2880 pixel limit; no arguments needed.
	 */
	public FSDimensionLimitException() {
		super("The frame would be wider or taller than 2880 pixels.");
	}
}
