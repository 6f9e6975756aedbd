// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class Atom {
	public Atom(int atom) throws StdQTException {
		throw QTSession.unavailable();
	}
}
