// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.qd;

import quicktime.QTException;

public class QDException extends QTException {
	public QDException(String message) {
		super(message);
	}
}
