package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Parses XML into a tree of XMLTags. getTags() returns a nameless tag whose child is the root
 * element's tag, so callers find the document element with getTags().getTag(name). Text is
 * trimmed; white space between elements is dropped.
 */
public class XMLParser {
	private final XMLTag root;

	public XMLParser(File file) throws IOException {
		this(new BufferedInputStream(new FileInputStream(file)), true);
	}

	/** Leaves the stream open (the SAX parser would close it), as zip readers need. */
	public XMLParser(InputStream in) throws IOException {
		// The empty close keeps the SAX parser from closing the caller's stream, such as a zip
		// entry stream.
		this(new FilterInputStream(in) {
			@Override
			public void close() {
			}
		}, false);
	}

	private XMLParser(InputStream in, boolean close) throws IOException {
		root = new XMLTag(null, null);
		SAXContentListener listener = new SAXContentListener() {
			XMLTag current = root;
			StringBuffer text = new StringBuffer();

			// Text is collected per run and trimmed. Text before and after a child element is
			// added as two separate values.
			private void flushText() {
				String s = text.toString().trim();
				if (s.length() > 0)
					current.addValue(s);
				text.setLength(0);
			}

			public void startElement(String name, Attributes attributes) {
				flushText();
				XMLTag t = new XMLTag(name, current);
				for (int i = 0; i < attributes.getLength(); i++)
					t.addAttribute(new XMLAttribute(attributes.getQName(i), attributes.getValue(i)));
				current.addTag(t);
				current = t;
			}

			public void characters(String s) {
				text.append(s);
			}

			public void endElement(String name) {
				flushText();
				// An extra end tag never moves the cursor above the nameless root.
				if (current != root)
					current = current.getParent();
			}
		};
		try {
			SAXParser parser = new SAXParser(in, new SAXContentHandler());
			parser.addContentListener(listener);
			parser.parse(false);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			// Only the stream that the file constructor opened is closed.
			if (close)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}

	/** A nameless tag holding the root element (no child for an empty document). */
	public XMLTag getTags() {
		return root;
	}
}
