package com.t4l.qt;

import quicktime.QTSession;

/**
 * Tells the rest of the program whether QuickTime for Java can be used here. It can when a
 * QuickTime session opens; the answer is worked out on the first call and kept.
 */
public class QTMiddleMan {
	/**
	 * Null until the first call works out the answer.
	 */
	private static Boolean working;

	public static synchronized boolean isQTJavaWorking() {
		if (working == null) {
			boolean ok;
			try {
				// Throwable is caught because a missing native library shows up as an Error, not
				// an exception.
				QTSession.open();
				ok = true;
			} catch (Throwable t) {
				// No QuickTime (or no QuickTime for Java) on this machine.
				ok = false;
			}
			working = Boolean.valueOf(ok);
		}
		return working.booleanValue();
	}
}
