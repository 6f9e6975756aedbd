package com.obberex.util;

/**
 * Facts about the Java the program runs on.
 */
public class JVM {
	/**
	 * The "" default keeps a missing property from throwing. Lowercasing lets "Mac OS X" match
	 * "mac". On other systems all three flags are false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static final boolean isMac = OS.startsWith("mac");
	public static final boolean isWindows = OS.startsWith("windows");
	public static final boolean isLinux = OS.startsWith("linux");
}
