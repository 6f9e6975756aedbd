package com.t4l.io;

/**
 * Pen tablet support. Reading a tablet's eraser needs a native tablet driver interface, which
 * this program does not have, so the eraser is never reported.
 */
public class Tablet {
	/** Whether the pen's eraser end is in use. */
	public static volatile boolean eraser = false;

	private static boolean initialized = false;

	public static synchronized void initialize() {
		if (initialized)
			return;
		initialized = true;
		// Only the first call resets eraser; later calls return at once.
		eraser = false;
	}
}
