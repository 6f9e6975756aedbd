// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.vr;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class QTVRInstance extends QTObject {
	private QTVRInstance() throws StdQTException {
		throw QTSession.unavailable();
	}
}
