/*
 * Creates DOM documents through a fresh non-namespace-aware builder per call, configured not to
 * expand entity references or load external entities.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Makes DOM documents: empty ones, or parsed from a stream or a string. */
public class DomFactory {
	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		// Entity references stay as reference nodes instead of being replaced by their text.
		f.setExpandEntityReferences(false);
		try {
			// Keeps the parser from loading external general and parameter entities. A factory
			// that rejects a feature throws, the rest of the try is skipped and the builder uses
			// its defaults.
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// a parser without these features
		}
		return f.newDocumentBuilder();
	}

	public static Document newDocument() throws ParserConfigurationException {
		return newBuilder().newDocument();
	}

	public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(in);
	}

	/** Parses XML text. */
	public static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
