// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class CodecNameList {
	public CodecNameList(int flags) throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getCount() throws StdQTException {
		throw QTSession.unavailable();
	}

	public CodecName getNth(int index) throws StdQTException {
		throw QTSession.unavailable();
	}
}
