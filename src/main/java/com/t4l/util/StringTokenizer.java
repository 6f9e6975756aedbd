package com.t4l.util;

/**
 * Splits a string into tokens, as java.util.StringTokenizer does.
 */
public class StringTokenizer extends java.util.StringTokenizer {
	/**
	 * Adds no behaviour: it acts exactly as java.util.StringTokenizer with the same arguments.
	 */
	public StringTokenizer(String s) {
		super(s);
	}

	public StringTokenizer(String s, String delimiters) {
		super(s, delimiters);
	}

	public StringTokenizer(String s, String delimiters, boolean returnDelimiters) {
		super(s, delimiters, returnDelimiters);
	}
}
