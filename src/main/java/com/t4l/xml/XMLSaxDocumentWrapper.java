/*
 * Wraps a serializable document object so that it is written as a complete XML document. outputXML
 * writes comments for environment properties, then opens a document element carrying type,
 * creator, date and internal_version attributes and a creator key/value pair. The wrapped object
 * then writes its own content before the element is closed. Naming calls go to the wrapped object
 * when it is Nameable and to a local name otherwise. getInternalVersion reads a version back from
 * a parsed DOM.
 */
package com.t4l.xml;

import com.t4l.Application;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSaxDocumentWrapper implements XMLSaxSerializable, Nameable {
	
	/**
	 * The object being wrapped; the constructors accept only a DocumentNode.
	 */
	XMLSaxSerializable obj;
	public XMLSaxDocumentWrapper(XMLSaxSerializable obj) {
		this(obj, null, null);
	}

	/**
	 * Scans only the top-level nodes of the owner document for an element whose key attribute
	 * matches internal_version ignoring case, and parses its text as a float. It returns 0 when no
	 * such element exists or when anything fails, and the failure is logged through ErrorManager.
	 */
	public static float getInternalVersion(Node node) {
		try {
			Document doc = node.getOwnerDocument();
			float writtenVersion = 0F;
			NodeList children = doc.getChildNodes();
			int l = children.getLength();
			for (int i = 0; i < l; i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) children.item(i);
					if (e.getAttribute("key").equalsIgnoreCase("internal_version")) {
						writtenVersion = Float.parseFloat(e.getTextContent());
						break;
					}
				}
			}
			return writtenVersion;
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return 0F;
	}

	public XMLSaxDocumentWrapper(XMLSaxSerializable obj, String name) {
		this(obj, name, null);
	}

	/**
	 * setName runs before the type check, so a Nameable object receives the name even when the
	 * constructor then throws IllegalArgumentException because it is not a DocumentNode.
	 * saved_path is stored as the save_path value only when it is non-null.
	 */
	public XMLSaxDocumentWrapper(XMLSaxSerializable obj, String name, String saved_path) {
		this.obj = obj;
		if (name != null)
			setName(name);
		if (obj instanceof DocumentNode) {
			if (saved_path != null)
				((DocumentNode) obj).setValue("save_path", saved_path);
		} else {
			throw new IllegalArgumentException("Unknown serializable type, unable to set properties of object:" + obj.getClass());
		}
	}
	/**
	 * Field initializers run before any constructor body, so this default never overwrites a name
	 * set in the constructor; it is used only when obj is not Nameable.
	 */
	String name = "Untitled";

	public String getName() {
		if (obj instanceof Nameable) {
			Nameable n2 = (Nameable) obj;
			return n2.getName();
		} else
			return name;
	}

	public boolean isRenameable() {
		if (obj instanceof Nameable) {
			Nameable n2 = (Nameable) obj;
			return n2.isRenameable();
		} else
			return true;
	}

	/**
	 * Returns the wrapped object's answer when it is Nameable; otherwise stores the name locally
	 * and reports success.
	 */
	public boolean setName(String name) {
		if (obj instanceof Nameable) {
			Nameable n2 = (Nameable) obj;
			return n2.setName(name);
		} else
			this.name = name;
		return true;
	}

	/**
	 * Unset system properties are skipped, so the number of leading comments depends on the
	 * machine.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		writer.writeStartDocument();
		addSystemProperty(writer, "java.vm.version");
		addSystemProperty(writer, "java.vm.vendor");
		addSystemProperty(writer, "os.name");
		addSystemProperty(writer, "os.version");
		addSystemProperty(writer, "user.name");
		addSystemProperty(writer, "user.country");
		addSystemProperty(writer, "user.language");
		// All attributes follow writeStartElement directly, because StAX accepts attributes only
		// before the current element gets content or a child element.
		writer.writeStartElement("document");
		writer.writeAttribute("type", obj.getXMLObjectType());

		writer.writeAttribute("creator", Application.getApplicationName());
		writer.writeAttribute("creator_version", "" + Application.getApplicationMinorVersion());
		writer.writeAttribute("date", getDateTime());
		writer.writeAttribute("internal_version", "0.2");
		// Repeats the creator as a key element followed by a value element holding the quoted name
		// and minor version.
		writer.writeStartElement("key");
		writer.writeCharacters("creator");
		writer.writeEndElement();
		writer.writeStartElement("value");
		writer.writeCharacters("\"" + Application.getApplicationName() + " " + Application.getApplicationMinorVersion() + "\"");
		writer.writeEndElement();

		// Pushes the header out before the wrapped object writes inside the still-open document
		// element.
		writer.flush();

		obj.outputXML(writer, rm);

		// Closes the document element, which works only if the wrapped object left its own
		// elements balanced.
		writer.writeEndElement();
		writer.flush();
	}
	
	/**
	 * Always returns null.
	 */
	public String outputXMLasResource(ResourceManager rm) throws XMLStreamException {
		return null;
	}

	/**
	 * A new formatter is built on each call because SimpleDateFormat instances are not
	 * thread-safe. The pattern gives weekday, month, day, time, a literal GMT- with the numeric
	 * zone offset, and year.
	 */
	protected String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss 'GMT-'Z yyyy");
		Date date = new Date();
		return dateFormat.format(date);

	}

	public static void addSystemProperty(String key, Hashtable table) {
		// The null check is needed because Hashtable.put throws NullPointerException for a null
		// value.
		if (System.getProperty(key) != null)
			table.put(key, System.getProperty(key));
	}

	protected static void addSystemProperty(XMLStreamWriter writer, String key) throws XMLStreamException {
		if (System.getProperty(key) != null)
			writer.writeComment(key + "=" + System.getProperty(key));
	}

	/**
	 * Prints each entry as an XML comment line preceded by offset; entries come in Hashtable
	 * enumeration order, which is unspecified.
	 */
	public static void outputXML(Hashtable table, PrintStream out, String offset) {
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			Object v = table.get(k);
			out.println(offset + "<!-- " + k + " = " + v + " -->");
		}
	}

	public String getXMLObjectType() {
		return "document";
	}
}
