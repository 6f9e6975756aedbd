// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;

/**
 * Every method throws StdQTException, where QuickTime for Java reads, times and edits the samples
 * of a track's media.
 */
public class Media extends QTObject {
	protected Media() {
	}

	public void beginEdits() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void endEdits() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getDuration() throws StdQTException {
		throw QTSession.unavailable();
	}

	public ComponentDescription getHandlerDescription() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getSampleCount() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getTimeScale() throws StdQTException {
		throw QTSession.unavailable();
	}

	public Track getTrack() throws StdQTException {
		throw QTSession.unavailable();
	}

	public int getSampleDescriptionCount() throws StdQTException {
		throw QTSession.unavailable();
	}

	public SampleDescription getSampleDescription(int index) throws StdQTException {
		throw QTSession.unavailable();
	}

	public MediaSample getSample(int maxSizeToGrow, int time, int maxNumberOfSamples) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void addSample(QTHandle data, int offset, int size, int duration, SampleDescription description, int numberOfSamples, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}
}
