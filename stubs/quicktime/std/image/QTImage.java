// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class QTImage {
	public static int getMaxCompressionSize(QDGraphics src, QDRect bounds, int colorDepth, int quality, int codecType, CodecComponent codec) throws StdQTException {
		throw QTSession.unavailable();
	}
}
