// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.io;

import quicktime.QTException;

public class QTIOException extends QTException {
	public QTIOException(String message) {
		super(message);
	}
}
