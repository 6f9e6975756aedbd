// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.SampleDescription;

/**
 * Every member throws StdQTException, where QuickTime for Java reads and sets image descriptions.
 */
public class ImageDescription extends SampleDescription {
	private ImageDescription() throws StdQTException {
		throw QTSession.unavailable();
	}

	public static ImageDescription forEffect(int effectType) throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getCType() throws StdQTException {
		throw QTSession.unavailable();
	}

	public String getName() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setWidth(int width) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setHeight(int height) throws StdQTException {
		throw QTSession.unavailable();
	}
}
