// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.comp;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class Component extends QTObject {
	protected Component() {
	}

	public Component(int type, int subType) throws StdQTException {
		throw QTSession.unavailable();
	}
}
