package com.t4l.xml;

import com.t4l.io.ResourceManager;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface XMLSaxSerializable {
	

	/**
	 * The writer is shared with the caller; implementations write inside the element that is
	 * already open.
	 */
	void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException;

	/*
	 * The XMLObject type names the kind of object being serialized; it is
	 * written as the type attribute of the enclosing document element.
	 */
	String getXMLObjectType();
	
	/**
	 * May return null; the document wrapper always does.
	 */
	public String outputXMLasResource(ResourceManager rm) throws XMLStreamException;
}
