package com.t4l.util.jni;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Calls into the Windows native library. The library exists only in Windows
 * installs; without it every call answers "not available", so callers take their
 * other way.
 */
public class WinJNI {
	/** Whether the native library is present; it is not shipped with this build. */
	public static boolean isAvailable() {
		// Always false, so none of the calls below does anything.
		return false;
	}

	/** Starts a program with arguments; false when it could not be started this way. */
	public static boolean launchProcess(File file, String arguments) {
		// Always false, meaning the program was not started; callers must start it another way.
		return false;
	}

	/** Free bytes on the disk of path, or -1 if unknown. */
	public static long getDiskFreeSpace(String path) {
		// Returns -1 for unknown, which is not the same as zero bytes free.
		return -1;
	}

	/** The shell's icon for a file, or null if unknown. */
	public static BufferedImage getIcon(File file) {
		return null;
	}

	/** Adds the file to the shell's list of recent documents; without the library there is none to add to. */
	public static void addToRecentFiles(String path) {
	}
}
