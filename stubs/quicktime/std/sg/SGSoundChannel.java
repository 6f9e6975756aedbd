// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.std.StdQTException;

public class SGSoundChannel extends SGChannel {
	public SGSoundChannel(SequenceGrabber grabber) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setVolume(float volume) throws StdQTException {
		throw QTSession.unavailable();
	}
}
