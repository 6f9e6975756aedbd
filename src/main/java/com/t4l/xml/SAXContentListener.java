package com.t4l.xml;

import org.xml.sax.Attributes;

/** Hears the elements and text a SAXContentHandler meets. */
public interface SAXContentListener {
	/**
	 * name is the qualified name.
	 */
	public void startElement(String name, Attributes attributes);

	/**
	 * One text run may arrive in several pieces.
	 */
	public void characters(String text);

	public void endElement(String name);
}
