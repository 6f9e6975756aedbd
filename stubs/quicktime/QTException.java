// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime;

public class QTException extends Exception {
	private final int errorCode;

	public QTException(String message) {
		super(message);
		errorCode = 0;
	}

	public QTException(int errorCode) {
		super("QuickTime error " + errorCode);
		this.errorCode = errorCode;
	}

	public int errorCode() {
		return errorCode;
	}

	public String errorCodeToString() {
		return errorCodeToString(errorCode);
	}

	public static String errorCodeToString(int code) {
		return "QuickTime error " + code;
	}
}
