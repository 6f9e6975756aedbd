package com.t4l.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text encodings for URLs.
 */
public class EncodingUtils {
	/**
	 * Encodes text as JavaScript's encodeURIComponent does: UTF-8, with every character
	 * escaped except letters, digits and - _ . ! ~ * ' ( ).
	 */
	public static String encodeURIComponent(String s) {
		if (s == null)
			return null;
		try {
			// URLEncoder writes a space as + and escapes ! ' ( ) ~, which encodeURIComponent
			// leaves alone. A literal + was already written as %2B, so replacing + is unambiguous.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
