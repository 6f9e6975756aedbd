// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.util;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

/**
 * Every member of this stub throws what QTSession.unavailable() returns, unlike QuickTime, whose
 * handles hold native memory.
 */
public class QTHandle extends QTObject {
	public QTHandle() throws StdQTException {
		throw QTSession.unavailable();
	}

	public QTHandle(byte[] data) throws StdQTException {
		throw QTSession.unavailable();
	}

	public QTHandle(int size, boolean clear) throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getSize() throws StdQTException {
		throw QTSession.unavailable();
	}

	public byte[] getBytes() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getInt(int offset) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void copyToArray(int offset, byte[] dest, int destOffset, int length) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void copyFromArray(int offset, byte[] src, int srcOffset, int length) throws StdQTException {
		throw QTSession.unavailable();
	}
}
