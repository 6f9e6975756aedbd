// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime;

import quicktime.std.StdQTException;

public class QTObject {
	protected QTObject() {
	}

	public void disposeQTObject() throws StdQTException {
		throw QTSession.unavailable();
	}
}
