// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.io;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class OpenMovieFile extends QTObject {
	private OpenMovieFile() throws StdQTException {
		throw QTSession.unavailable();
	}

	public static OpenMovieFile asRead(QTFile file) throws StdQTException {
		throw QTSession.unavailable();
	}

	public static OpenMovieFile asWrite(QTFile file) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void close() throws StdQTException {
		throw QTSession.unavailable();
	}
}
