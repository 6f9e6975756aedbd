// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

import quicktime.QTSession;
import quicktime.qd.Pict;
import quicktime.std.StdQTException;

public class ParameterDialog {
	public static AtomContainer showParameterDialog(EffectsList effects, int flags, AtomContainer parameters, String title, Pict[] posters) throws StdQTException {
		throw QTSession.unavailable();
	}
}
