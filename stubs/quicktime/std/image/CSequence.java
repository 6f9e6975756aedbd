// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.util.RawEncodedImage;

/**
 * Every member throws StdQTException, where QuickTime for Java compresses frames in sequence.
 */
public class CSequence extends QTObject {
	public CSequence(QDGraphics src, QDRect bounds, int pixelDepth, int codecType, CodecComponent codec, int spatialQuality, int temporalQuality, int keyFrameRate, Object colorTable, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}

	public CompressedFrameInfo compressFrame(QDGraphics src, QDRect bounds, int flags, RawEncodedImage data) throws StdQTException {
		throw QTSession.unavailable();
	}

	public ImageDescription getDescription() throws StdQTException {
		throw QTSession.unavailable();
	}
}
