// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class GenericMedia extends Media {
	private GenericMedia() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getMediaType() throws StdQTException {
		throw QTSession.unavailable();
	}
}
