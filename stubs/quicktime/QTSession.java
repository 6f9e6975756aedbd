// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime;

import quicktime.std.StdQTException;

public class QTSession {
	private static final String NOT_INSTALLED = "QuickTime is not installed on this machine";

	private QTSession() {
	}

	/** Always fails: there is no QuickTime to open a session with. */
	public static void open() throws QTException {
		throw new QTException(NOT_INSTALLED);
	}

	/** No session is ever open. */
	public static boolean isInitialized() {
		return false;
	}

	public static void close() {
	}

	public static int getMajorVersion() throws QTException {
		throw new QTException(NOT_INSTALLED);
	}

	public static boolean isVRInitialized() {
		return false;
	}

	public static void initializeVR() throws QTException {
		throw new QTException(NOT_INSTALLED);
	}

	/** The error every QuickTime call gives when there is no session. */
	public static StdQTException unavailable() {
		return new StdQTException(NOT_INSTALLED);
	}
}
