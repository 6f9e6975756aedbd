// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public class MusicMedia extends Media {
	public MusicMedia(Track track, int timeScale) throws StdQTException {
		throw QTSession.unavailable();
	}

	public SampleDescription getMusicDescription(int index) throws StdQTException {
		throw QTSession.unavailable();
	}
}
