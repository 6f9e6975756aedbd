// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.qd;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.util.RawEncodedImage;

public class PixMap extends QTObject {
	private PixMap() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getPixelSize() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getRowBytes() throws StdQTException {
		throw QTSession.unavailable();
	}

	public RawEncodedImage getPixelData() throws StdQTException {
		throw QTSession.unavailable();
	}
}
