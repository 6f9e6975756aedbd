// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.qd.Pict;
import quicktime.std.StdQTException;
import quicktime.util.QTHandle;

public class DataRef extends QTObject {
	public DataRef(QTHandle handle) throws StdQTException {
		throw QTSession.unavailable();
	}

	public DataRef(Pict pict, int type, String name) throws StdQTException {
		throw QTSession.unavailable();
	}
}
