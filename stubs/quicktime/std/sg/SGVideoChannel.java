// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class SGVideoChannel extends SGChannel {
	public SGVideoChannel(SequenceGrabber grabber) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setBounds(QDRect bounds) throws StdQTException {
		throw QTSession.unavailable();
	}
}
