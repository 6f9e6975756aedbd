/*
 * Holds an immutable attribute name and value; toString renders them as name="value" with the
 * value as given.
 */
package com.t4l.xml;

/** An attribute of an XMLTag. */
public class XMLAttribute {
	private final String name;
	private final String value;

	public XMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return name + "=\"" + value + "\"";
	}
}
