package com.t4l.transition;

/**
 * The forms PageTransition.get makes, and the default duration.
 */
public interface PageTransitionConstants {
	/**
	 * Compare these by equality only; 5 shares a bit with 1, so they cannot be combined as flags.
	 */
	public static final int FORMAT_PLAYER = 1;
	public static final int FORMAT_HTML = 2;
	public static final int FORMAT_PDF = 5;

	/**
	 * Milliseconds.
	 */
	public static final int DEFAULT_DURATION = 2000;
}
