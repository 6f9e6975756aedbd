package com.t4l.awt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 encoding of bytes, and of strings kept in the preferences. */
public class Encrypt {
	public static String base64Encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] base64Decode(String s) {
		return Base64.getDecoder().decode(s);
	}

	/** The string as base64 of its UTF-8 bytes. */
	public static String encodeString(String s) throws IOException {
		// UTF-8 bytes, so any string, not only ASCII, comes back unchanged from decodeString.
		return base64Encode(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Reverses encodeString. */
	public static String decodeString(String s) throws IOException {
		try {
			return new String(base64Decode(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Base64 reports malformed input as an unchecked IllegalArgumentException; it becomes
			// the IOException callers already handle.
			throw new IOException("The string is not in the encoded form: " + e.getMessage());
		}
	}
}
