package com.t4l.util;

import java.io.File;

/**
 * Restrictions an administrator sets on Windows through group policy. They are kept
 * in the Windows registry; where there is none, nothing is restricted.
 */
public class GroupPolicy {
	/** The drives the user may not browse; empty where no policy applies. */
	public static File[] getRestrictedDrives() {
		// Always empty, so no drive is ever reported as restricted.
		return new File[0];
	}
}
