// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

public class CodecComponent extends Component {
	public static final CodecComponent anyCodec = null;
	public static final CodecComponent bestFidelityCodec = null;

	private CodecComponent() throws StdQTException {
		throw QTSession.unavailable();
	}
}
