// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class SGDeviceList {
	private SGDeviceList() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getCount() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getSize() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getSelectedIndex() throws StdQTException {
		throw QTSession.unavailable();
	}

	public SGDeviceName getDeviceName(int index) throws StdQTException {
		throw QTSession.unavailable();
	}
}
