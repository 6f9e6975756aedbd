// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDDimension;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

/**
 * Every member throws StdQTException, where QuickTime for Java edits and reports on a movie track.
 */
public class Track extends QTObject {
	private Track() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int addReference(Track refTrack, int refType) throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getDuration() throws StdQTException {
		throw QTSession.unavailable();
	}

	public Media getMedia() throws StdQTException {
		throw QTSession.unavailable();
	}

	public QDDimension getSize() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setLayer(int layer) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void insertSegment(Track source, int sourceIn, int duration, int destIn) throws StdQTException {
		throw QTSession.unavailable();
	}
}
