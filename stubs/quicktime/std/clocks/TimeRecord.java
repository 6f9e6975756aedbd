// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.clocks;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class TimeRecord {
	public TimeRecord(int scale, long value) throws StdQTException {
		throw QTSession.unavailable();
	}
}
