// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.util;

public class QTUtils {
	private QTUtils() {
	}

	/** Packs a four-character code such as "MooV" into an int, padding short codes with spaces. */
	public static int toOSType(String s) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			char c = i < s.length() ? s.charAt(i) : ' ';
			v = (v << 8) | (c & 0xff);
		}
		return v;
	}

	public static String fromOSType(int type) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++) {
			c[i] = (char) ((type >>> (24 - 8 * i)) & 0xff);
		}
		return new String(c);
	}

	/** Asks the garbage collector to free native memory held by finished objects. */
	public static void reclaimMemory() {
		System.gc();
	}
}
