// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class SoundDescription extends SampleDescription {
	private SoundDescription() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getNumberOfChannels() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getNumChannels() throws StdQTException {
		throw QTSession.unavailable();
	}

	public float getSampleRate() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getSampleSize() throws StdQTException {
		throw QTSession.unavailable();
	}
}
