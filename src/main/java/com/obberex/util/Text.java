package com.obberex.util;

/**
 * Text helpers.
 */
public class Text {
	/** s with every occurrence of find replaced by replacement. */
	public static String replace(String s, String find, String replacement) {
		// An empty find returns s unchanged, since String.replace would put the replacement
		// between every character. A null replacement deletes the matches.
		if (s == null || find == null || find.length() == 0)
			return s;
		return s.replace(find, replacement == null ? "" : replacement);
	}
}
