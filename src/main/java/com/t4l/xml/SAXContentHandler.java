/*
 * Forwards SAX element and text callbacks to a list of listeners. A cancel flag is checked before
 * each dispatch, so a cancelled parse stops at the next callback.
 */
package com.t4l.xml;

import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.t4l.UserCancelledException;

/**
 * A SAX handler that passes elements and text on to its content listeners. cancel() makes the
 * next callback throw UserCancelledException, which ends the parse. External entities resolve
 * to nothing.
 */
public class SAXContentHandler extends DefaultHandler {
	private final Vector<SAXContentListener> listeners = new Vector<SAXContentListener>();
	/**
	 * Volatile so that a cancel from another thread is seen by the parsing thread.
	 */
	private volatile boolean cancelled = false;

	public void addContentListener(SAXContentListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeContentListener(SAXContentListener l) {
		listeners.remove(l);
	}

	public void removeContentListeners() {
		listeners.clear();
	}

	public void cancel() {
		cancelled = true;
		// Also throws in the caller's thread, so a listener cancelling from a callback unwinds the
		// parse at once.
		throw new UserCancelledException();
	}

	private SAXContentListener[] getListeners() {
		if (cancelled)
			throw new UserCancelledException();
		// A snapshot, so listeners may be added or removed during dispatch without disturbing the
		// loop.
		return listeners.toArray(new SAXContentListener[listeners.size()]);
	}

	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity reads as empty text, so nothing outside the document is fetched.
		return new InputSource(new StringReader(""));
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		SAXContentListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
			l[i].startElement(qName, attributes);
	}

	public void characters(char[] ch, int start, int length) {
		SAXContentListener[] l = getListeners();
		String s = new String(ch, start, length);
		for (int i = 0; i < l.length; i++)
			l[i].characters(s);
	}

	public void endElement(String uri, String localName, String qName) {
		SAXContentListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
			l[i].endElement(qName);
	}
}
