// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.io;

import java.io.File;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class QTFile extends File {
	public QTFile(String path) {
		super(path);
	}

	public QTFile(File file) {
		super(file.getPath());
	}

	public void createMovieFile(int creator, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}
}
