package com.t4l.util.win32.registry;

/**
 * The Windows registry. Where there is none (any machine but Windows, or without
 * the native library), nothing is found and nothing can be written.
 */
public class Registry {
	/** The registry key under which the installed programs keep their values. */
	public static final String PATH_T4L = "SOFTWARE\\T4L";

	public static final String VALUE_INSTALL_DATE = "InstallDate";
	public static final String VALUE_REGCODE = "RegCode";
	public static final String VALUE_VERSION = "Version";

	/** Whether the registry can be read here. */
	public static boolean isAvailable() {
		// Always false. Every lookup below finds nothing and every write fails.
		return false;
	}

	public static boolean appExists(String appName) {
		return false;
	}

	/** A value of an installed program, or null if not found. */
	public static String getAppValue(String appName, int version, String valueName) {
		// Always null: no value is ever found for any program or version.
		return null;
	}

	/** @return true if the value was written. */
	public static boolean putAppValue(String appName, int version, String valueName, String value) {
		// Always false, so callers must not assume a value was stored.
		return false;
	}

	/** The names of the subkeys of path, or null if not found. */
	public static String[] getSubkeys(String path) {
		// Returns null, not an empty array, to mean the path was not found.
		return null;
	}

	/** A description of the processor, or null if unknown. */
	public static String getCPU() {
		return null;
	}
}
