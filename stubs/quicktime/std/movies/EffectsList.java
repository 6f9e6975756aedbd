// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class EffectsList extends AtomContainer {
	public EffectsList(int minSources, int maxSources, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}
}
