// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.util;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class RawEncodedImage extends QTObject {
	private RawEncodedImage() throws StdQTException {
		throw QTSession.unavailable();
	}

	/**
	 * Throws here, unlike QuickTime for Java.
	 */
	public static RawEncodedImage fromQTHandle(QTHandle handle) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void copyToArray(int offset, int[] dest, int destOffset, int length) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void copyFromArray(int offset, int[] src, int srcOffset, int length) throws StdQTException {
		throw QTSession.unavailable();
	}
}
