/*
 * Decorates an XMLStreamWriter, inserting a newline and tabs before each start tag, empty element
 * or comment below the root. It does the same before an end tag when that element had any of these
 * inside. depth counts open elements, and hasChildren[i] records whether level i got such a child;
 * start calls must pair with writeEndElement for the counts to hold. Other calls pass straight
 * through.
 */
package com.t4l.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Wraps an XMLStreamWriter to indent its elements with tabs, one level per element. Elements
 * holding only text stay on one line.
 */
public class StaxIndentingStreamWriter implements XMLStreamWriter {
	private final XMLStreamWriter w;
	/**
	 * Number of elements opened and not yet closed; the root start tag is written at 0, so it gets
	 * no newline.
	 */
	private int depth = 0;
	/** Whether the element just opened has child elements (for each open level). */
	private boolean[] hasChildren = new boolean[64];

	public StaxIndentingStreamWriter(XMLStreamWriter writer) {
		this.w = writer;
	}

	/**
	 * Writes the whitespace as character data through the wrapped writer, so it becomes part of
	 * the document's text.
	 */
	private void indent(int level) throws XMLStreamException {
		StringBuffer sb = new StringBuffer("\n");
		for (int i = 0; i < level; i++)
			sb.append('\t');
		w.writeCharacters(sb.toString());
	}

	private void beforeStart() throws XMLStreamException {
		if (depth > 0) {
			// Grows by doubling once depth reaches the length, so the entry opened() will write
			// for the next level fits; e.g. at depth 64 the array goes from 64 to 128 entries.
			if (depth >= hasChildren.length) {
				boolean[] b = new boolean[hasChildren.length * 2];
				System.arraycopy(hasChildren, 0, b, 0, hasChildren.length);
				hasChildren = b;
			}
			// Marks the enclosing element so that its end tag will go on its own line.
			hasChildren[depth - 1] = true;
			indent(depth);
		}
	}

	private void opened() {
		depth++;
		// A fresh level starts with no children, so an element holding only text closes on the
		// same line.
		if (depth - 1 < hasChildren.length)
			hasChildren[depth - 1] = false;
	}

	public void writeStartElement(String localName) throws XMLStreamException {
		beforeStart();
		w.writeStartElement(localName);
		opened();
	}

	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		beforeStart();
		w.writeStartElement(namespaceURI, localName);
		opened();
	}

	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		beforeStart();
		w.writeStartElement(prefix, localName, namespaceURI);
		opened();
	}

	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		beforeStart();
		// No opened() call: an empty element adds no level.
		w.writeEmptyElement(namespaceURI, localName);
	}

	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		beforeStart();
		w.writeEmptyElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String localName) throws XMLStreamException {
		beforeStart();
		w.writeEmptyElement(localName);
	}

	public void writeEndElement() throws XMLStreamException {
		depth--;
		// Decrements first so that depth names the closing level. E.g. <a><b>x</b></a> gives <a>,
		// then newline-tab <b>x</b>, then newline </a>, because only level 0 had a child. The
		// bounds check skips indenting for an unmatched end call.
		if (depth >= 0 && depth < hasChildren.length && hasChildren[depth])
			indent(depth);
		w.writeEndElement();
	}

	public void writeEndDocument() throws XMLStreamException {
		w.writeEndDocument();
	}

	public void close() throws XMLStreamException {
		w.close();
	}

	public void flush() throws XMLStreamException {
		w.flush();
	}

	public void writeAttribute(String localName, String value) throws XMLStreamException {
		w.writeAttribute(localName, value);
	}

	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		w.writeAttribute(prefix, namespaceURI, localName, value);
	}

	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		w.writeAttribute(namespaceURI, localName, value);
	}

	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		w.writeNamespace(prefix, namespaceURI);
	}

	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		w.writeDefaultNamespace(namespaceURI);
	}

	public void writeComment(String data) throws XMLStreamException {
		// Comments are indented like elements and count as children of the open element.
		beforeStart();
		w.writeComment(data);
	}

	public void writeProcessingInstruction(String target) throws XMLStreamException {
		w.writeProcessingInstruction(target);
	}

	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		w.writeProcessingInstruction(target, data);
	}

	public void writeCData(String data) throws XMLStreamException {
		// CDATA is written without added whitespace, like text and processing instructions.
		w.writeCData(data);
	}

	public void writeDTD(String dtd) throws XMLStreamException {
		w.writeDTD(dtd);
	}

	public void writeEntityRef(String name) throws XMLStreamException {
		w.writeEntityRef(name);
	}

	public void writeStartDocument() throws XMLStreamException {
		w.writeStartDocument();
	}

	public void writeStartDocument(String version) throws XMLStreamException {
		w.writeStartDocument(version);
	}

	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		w.writeStartDocument(encoding, version);
	}

	public void writeCharacters(String text) throws XMLStreamException {
		w.writeCharacters(text);
	}

	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		w.writeCharacters(text, start, len);
	}

	public String getPrefix(String uri) throws XMLStreamException {
		return w.getPrefix(uri);
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		w.setPrefix(prefix, uri);
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		w.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		w.setNamespaceContext(context);
	}

	public NamespaceContext getNamespaceContext() {
		return w.getNamespaceContext();
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return w.getProperty(name);
	}
}
