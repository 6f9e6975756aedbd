package com.t4l.util.jni;

/**
 * Calls into the Linux native library, which is not shipped with this build;
 * without it every call answers "not available", so callers take their other way.
 */
public class LinuxJNI {
	/** The path of the desktop's icon for a file, or null if unknown. */
	public static String getIconPathForFile(String path) {
		// Always null, so callers fall back to their own icon lookup.
		return null;
	}
}
