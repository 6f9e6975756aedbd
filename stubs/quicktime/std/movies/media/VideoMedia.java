// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Track;

/**
 * Constructors throw StdQTException; QuickTime for Java creates video media for the track.
 */
public class VideoMedia extends Media {
	public VideoMedia(Track track, int timeScale) throws StdQTException {
		throw QTSession.unavailable();
	}

	public VideoMedia(Track track, int timeScale, DataRef dataRef) throws StdQTException {
		throw QTSession.unavailable();
	}

	public ImageDescription getImageDescription(int index) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setInputMap(AtomContainer inputMap) throws StdQTException {
		throw QTSession.unavailable();
	}
}
