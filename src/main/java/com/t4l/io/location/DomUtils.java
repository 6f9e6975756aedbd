package com.t4l.io.location;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.t4l.xml.DomFactory;

/** Reads the XML replies of a cloud server. */
public class DomUtils {
	/** The parsed reply, or null when it is not XML. */
	public static Document parseXML(String xml) {
		try {
			return DomFactory.parse(xml);
		} catch (Exception e) {
			// Any parse failure is printed and becomes null, which getError then reads as no
			// error.
			e.printStackTrace();
			return null;
		}
	}

	/** The text of the reply's "Error" (or "error") element, or null when it reports none. */
	public static String getError(Document doc) {
		// A null document, such as a reply that failed to parse, reports no error.
		if (doc == null)
			return null;
		return com.t4l.xml.DomUtils.getError(doc.getDocumentElement());
	}

	/** The text of the first element of that name inside the element, or null. */
	public static String getElementValueByTagName(Element e, String name) {
		return com.t4l.xml.DomUtils.getElementValue(e, name);
	}
}
