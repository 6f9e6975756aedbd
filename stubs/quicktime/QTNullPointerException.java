// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime;

/** A QuickTime call was made on an object whose native part is gone. */
public class QTNullPointerException extends NullPointerException {
	public QTNullPointerException(String message) {
		super(message);
	}
}
