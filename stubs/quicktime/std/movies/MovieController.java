// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;

public class MovieController extends QTObject {
	public MovieController(Movie movie) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void activate(QDGraphics port, boolean active) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void deactivate() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setPort(QDGraphics port) throws StdQTException {
		throw QTSession.unavailable();
	}
}
