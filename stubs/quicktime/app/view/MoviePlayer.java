// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.app.view;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

/**
 * Every member throws StdQTException, where QuickTime for Java plays the movie.
 */
public class MoviePlayer extends QTObject {
	public MoviePlayer(Movie movie) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Movie getMovie() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getDuration() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getTime() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setTime(int time) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setRate(float rate) throws StdQTException {
		throw QTSession.unavailable();
	}
}
