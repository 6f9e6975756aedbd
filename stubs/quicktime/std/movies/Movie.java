// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

/**
 * Every member throws StdQTException, and so do the static fromFile and createMovieFile, so no
 * Movie can be obtained; in QuickTime for Java these open, create and edit real movies.
 */
public class Movie extends QTObject {
	private Movie() throws StdQTException {
		throw QTSession.unavailable();
	}

	public static Movie fromFile(OpenMovieFile file) throws StdQTException {
		throw QTSession.unavailable();
	}

	public static Movie createMovieFile(QTFile file, int creator, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}

	/**
	 * Throws StdQTException, where QuickTime for Java's taskAll lets every active movie do its
	 * pending work within the given milliseconds.
	 */
	public static void taskAll(int maxMilliSecToUse) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void addResource(OpenMovieFile file, int resID, String name) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Track addTrack(float width, float height, float volume) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Track newTrack(float width, float height, float volume) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void convertToFile(QTFile file, int fileType, int creator, int scriptTag, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void deleteSegment(int startTime, int duration) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void insertSegment(Movie source, int sourceIn, int duration, int destIn) throws StdQTException {
		throw QTSession.unavailable();
	}

	public boolean isDone() throws StdQTException {
		throw QTSession.unavailable();
	}

	public Movie flatten(int flags, QTFile file, int creator, int scriptTag, int createFlags, int resID, String resName) throws StdQTException {
		throw QTSession.unavailable();
	}

	public QDRect getBounds() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getDuration() throws StdQTException {
		throw QTSession.unavailable();
	}

	public Track getIndTrack(int index) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Track getIndTrackType(int index, int type, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Pict getPict(int time) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Pict getPosterPict() throws StdQTException {
		throw QTSession.unavailable();
	}

	public float getRate() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getTime() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getTimeScale() throws StdQTException {
		throw QTSession.unavailable();
	}

	public Track getTrack(int index) throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getTrackCount() throws StdQTException {
		throw QTSession.unavailable();
	}

	public float getVolume() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void goToBeginning() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void goToEnd() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void prePreroll(int time, float rate) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void preroll(int time, float rate) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setActive(boolean active) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setGWorld(QDGraphics port, Object device) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setPreferredRate(float rate) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setProgressProc(MovieProgress proc) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setRate(float rate) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setTimeValue(int time) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setVolume(float volume) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void start() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void stop() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void update() throws StdQTException {
		throw QTSession.unavailable();
	}
}
