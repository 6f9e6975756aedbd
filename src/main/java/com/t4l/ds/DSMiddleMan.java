package com.t4l.ds;

import com.t4l.OSTricks;

import de.humatic.dsj.DSCapture;

/**
 * Tells the rest of the program whether DirectShow (through dsj) can be used here. It can on
 * Windows when the library answers a device query; the answer is worked out once and kept.
 */
public class DSMiddleMan {
	/**
	 * Null until the first check; afterwards it holds the answer, so the device query runs at most
	 * once.
	 */
	private static Boolean working;

	/**
	 * Synchronized so two first calls cannot both run the query.
	 */
	public static synchronized boolean isDSJavaWorking() {
		if (working == null) {
			boolean ok = false;
			if (OSTricks.usingWindows) {
				try {
					DSCapture.queryDevices();
					ok = true;
				} catch (Throwable t) {
					// dsj or DirectShow is missing.
					ok = false;
				}
			}
			working = Boolean.valueOf(ok);
		}
		return working.booleanValue();
	}
}
