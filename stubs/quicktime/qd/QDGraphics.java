// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.qd;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class QDGraphics extends QTObject {
	public QDGraphics(QDRect bounds) throws StdQTException {
		throw QTSession.unavailable();
	}

	public QDGraphics(int pixelFormat, QDRect bounds) throws StdQTException {
		throw QTSession.unavailable();
	}

	public PixMap getPixMap() throws StdQTException {
		throw QTSession.unavailable();
	}
}
