// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.app.view;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class QTFactory {
	public static QTJComponent makeQTJComponent(MoviePlayer player) throws StdQTException {
		throw QTSession.unavailable();
	}
}
