package com.t4l.xml;

/** A text value inside an XMLTag. */
public class XMLValue {
	private final String value;

	public XMLValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the text as given, so a null value gives a null string.
	 */
	public String toString() {
		return value;
	}
}
