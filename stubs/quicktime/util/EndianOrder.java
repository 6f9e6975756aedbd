// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.util;

import java.nio.ByteOrder;

public class EndianOrder {
	private EndianOrder() {
	}

	public static int flipBigEndianToNative32(int v) {
		return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? v : Integer.reverseBytes(v);
	}

	public static int flipNativeToBigEndian32(int v) {
		return flipBigEndianToNative32(v);
	}
}
