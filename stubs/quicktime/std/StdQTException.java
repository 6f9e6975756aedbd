// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
	public StdQTException(String message) {
		super(message);
	}

	public StdQTException(int errorCode) {
		super(errorCode);
	}
}
