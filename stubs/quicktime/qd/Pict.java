// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.qd;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.util.QTHandle;

public class Pict extends QTHandle {
	public Pict(byte[] data) throws StdQTException {
		throw QTSession.unavailable();
	}
}
