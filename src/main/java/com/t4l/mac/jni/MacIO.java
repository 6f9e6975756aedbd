package com.t4l.mac.jni;

/**
 * Calls into the Mac native library, which is not shipped with this build;
 * without it every call answers "not available", so callers take their other way.
 */
public class MacIO {
	/** Free bytes on the disk of path, or -1 if unknown. */
	public static long getDiskFreeSpace(String path) {
		// Callers must read -1 as unknown, not as zero free bytes.
		return -1;
	}

	/** Converts a movie for an iPod; false when it could not be converted this way. */
	public static boolean convertForIPod(String sourcePath, String destPath) {
		return false;
	}
}
