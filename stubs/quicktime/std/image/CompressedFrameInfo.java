// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class CompressedFrameInfo {
	private CompressedFrameInfo() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getDataSize() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getSimilarity() throws StdQTException {
		throw QTSession.unavailable();
	}
}
