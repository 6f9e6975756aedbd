// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public class SoundMedia extends Media {
	public SoundMedia(Track track, int timeScale) throws StdQTException {
		throw QTSession.unavailable();
	}

	public SoundDescription getSoundDescription(int index) throws StdQTException {
		throw QTSession.unavailable();
	}
}
