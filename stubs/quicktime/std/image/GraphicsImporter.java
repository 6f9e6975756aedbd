// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.media.DataRef;

public class GraphicsImporter extends Component {
	public GraphicsImporter(int subType) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setDataReference(DataRef ref) throws StdQTException {
		throw QTSession.unavailable();
	}

	public QDRect getSourceRect() throws StdQTException {
		throw QTSession.unavailable();
	}
}
