// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.qd;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class QDDimension {
	private QDDimension() throws StdQTException {
		throw QTSession.unavailable();
	}

	public float getWidthF() throws StdQTException {
		throw QTSession.unavailable();
	}

	public float getHeightF() throws StdQTException {
		throw QTSession.unavailable();
	}
}
