// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class CodecName {
	private CodecName() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getCType() throws StdQTException {
		throw QTSession.unavailable();
	}

	public String getTypeName() throws StdQTException {
		throw QTSession.unavailable();
	}
}
