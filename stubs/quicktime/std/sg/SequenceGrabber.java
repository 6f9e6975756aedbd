// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.sg;

import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

/**
 * Every member of this stub throws what QTSession.unavailable() returns, so no grabber is ever
 * built, unlike QuickTime, whose constructor opens a sequence grabber component.
 */
public class SequenceGrabber extends Component {
	public SequenceGrabber() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void disposeChannel(SGChannel channel) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void idle() throws StdQTException {
		throw QTSession.unavailable();
	}

	public boolean idleMore() throws StdQTException {
		throw QTSession.unavailable();
	}

	public boolean isPreviewMode() throws StdQTException {
		throw QTSession.unavailable();
	}

	public boolean isRecordMode() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void prepare(boolean preview, boolean record) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void release() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setDataOutput(QTFile file, int flags) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setGWorld(QDGraphics port, Object device) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void startPreview() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void startRecord() throws StdQTException {
		throw QTSession.unavailable();
	}

	public void stop() throws StdQTException {
		throw QTSession.unavailable();
	}
}
