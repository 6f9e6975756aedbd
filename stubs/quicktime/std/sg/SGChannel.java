// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.sg;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class SGChannel extends QTObject {
	protected SGChannel() {
	}

	public SGDeviceList getDeviceList(int flags) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setDevice(String name) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setUsage(int usage) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void settingsDialog() throws StdQTException {
		throw QTSession.unavailable();
	}

	public SGDeviceName getDataSourceName() throws StdQTException {
		throw QTSession.unavailable();
	}
}
