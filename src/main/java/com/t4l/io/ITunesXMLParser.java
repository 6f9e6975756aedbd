package com.t4l.io;

import java.io.InputStream;

import com.t4l.xml.XMLParser;

/** Parses the XML library file of ITunes. */
class ITunesXMLParser extends XMLParser {
	/**
	 * The stream is handed to XMLParser unchanged.
	 */
	ITunesXMLParser(InputStream in) throws java.io.IOException {
		super(in);
	}
}
