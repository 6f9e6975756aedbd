// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class SGDeviceName {
	public String mName;

	private SGDeviceName() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getFlags() throws StdQTException {
		throw QTSession.unavailable();
	}

	public String getName() throws StdQTException {
		throw QTSession.unavailable();
	}
}
