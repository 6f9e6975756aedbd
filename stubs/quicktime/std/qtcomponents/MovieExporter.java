// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.qtcomponents;

import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;

/**
 * Every member throws StdQTException, where QuickTime for Java configures an exporter and writes a
 * movie or track to a file.
 */
public class MovieExporter extends Component {
	public MovieExporter(int subType) throws StdQTException {
		throw QTSession.unavailable();
	}

	public MovieExporter(Component component) throws StdQTException {
		throw QTSession.unavailable();
	}

	public boolean doUserDialog(Movie movie, Track track, int startTime, int duration) throws StdQTException {
		throw QTSession.unavailable();
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setProgressProc(MovieProgress proc) throws StdQTException {
		throw QTSession.unavailable();
	}

	public boolean validate(Movie movie, Track track) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void toFile(QTFile file, Movie movie, Track track, int startTime, int duration) throws StdQTException {
		throw QTSession.unavailable();
	}
}
