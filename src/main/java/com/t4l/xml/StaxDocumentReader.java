package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

/**
 * Reads a saved document's XML as StAX events. The "type" and "internal_version" attributes of
 * the root "document" element are read first, so they are known before the events are read.
 * Remembers the last event read (currentEvent) and its character offset (currentPosition), which
 * callers use for progress against getSize().
 */
public class StaxDocumentReader implements XMLEventReader {
	private static final XMLInputFactory factory = createFactory();

	private static XMLInputFactory createFactory() {
		XMLInputFactory f = XMLInputFactory.newInstance();
		// Coalescing delivers each text run as one Characters event, so a value is never split
		// across events.
		f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		// With DTDs off, no external DTD or entity is loaded.
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		return f;
	}

	private final File xmlFile;
	private final File sourceFile;
	private final InputStream in;
	private final XMLEventReader reader;
	private XMLEvent currentEvent;
	private int currentPosition = 0;
	private String documentType;
	private float internalVersion = 0;

	/** Reads the XML file; it is also the document's source file. */
	public StaxDocumentReader(File file) throws IOException, XMLStreamException {
		this(file, file);
	}

	/**
	 * @param xmlFile the file holding the XML (often a temp file taken out of a zip).
	 * @param sourceFile the file the document was opened from, used to resolve moved files.
	 */
	public StaxDocumentReader(File xmlFile, File sourceFile) throws IOException, XMLStreamException {
		this.xmlFile = xmlFile;
		this.sourceFile = sourceFile;
		// The header is read through its own stream before the main reader opens, so the type and
		// version are known before the first event.
		readHeader();
		in = new BufferedInputStream(new FileInputStream(xmlFile));
		reader = factory.createXMLEventReader(in);
	}

	public StaxDocumentReader(URL url, File sourceFile) throws IOException, XMLStreamException {
		// URLs and streams are copied to a temp file because the XML is read twice (header, then
		// events) and getSize needs a length.
		this(copy(url.openStream()), sourceFile);
	}

	public StaxDocumentReader(InputStream in) throws IOException, XMLStreamException {
		// With no source file, resolveFile returns every file as given.
		this(copy(in), null);
	}

	private static File copy(InputStream in) throws IOException {
		try {
			return MiscIO.readFileFromInputStream(FileManager.createTempFile(-1, null, "doc", "xml", true), in, -1, "xml");
		} finally {
			// The stream is closed here even if the copy fails.
			in.close();
		}
	}

	/** Reads the attributes of the first element. */
	private void readHeader() throws IOException, XMLStreamException {
		try (InputStream s = new BufferedInputStream(new FileInputStream(xmlFile))) {
			XMLEventReader r = factory.createXMLEventReader(s);
			try {
				while (r.hasNext()) {
					XMLEvent e = r.nextEvent();
					if (e.isStartElement()) {
						StartElement se = e.asStartElement();
						Attribute type = se.getAttributeByName(QName.valueOf("type"));
						documentType = type != null ? type.getValue() : se.getName().getLocalPart();
						Attribute v = se.getAttributeByName(QName.valueOf("internal_version"));
						if (v != null) {
							try {
								internalVersion = Float.parseFloat(v.getValue());
							} catch (NumberFormatException ex) {
								// An unreadable version counts as 0, the same as a missing one.
								internalVersion = 0;
							}
						}
						// Only the first start element, the root, is read.
						break;
					}
				}
			} finally {
				r.close();
			}
		}
	}

	/** The type attribute of the root element (or its name when it has none). */
	public String getDocumentType() {
		return documentType;
	}

	/** The internal_version attribute of the root element, or 0. */
	public float getDocumentInternalVersion() {
		return internalVersion;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	/** The length of the XML, in bytes. */
	public long getSize() {
		// Bytes, while currentPosition counts characters. With multi-byte UTF-8 text the last
		// offset stays below the size: 800 ASCII bytes plus 100 two-byte characters are 1000 bytes
		// but only 900 characters.
		return xmlFile.length();
	}

	/** The last event read, or null before the first. */
	public XMLEvent currentEvent() {
		return currentEvent;
	}

	/** The character offset of the last event read. */
	public int currentPosition() {
		return currentPosition;
	}

	/**
	 * Finds a file the document refers to: the file itself if it exists, else a file of that name
	 * beside the document's source file (when the document and its files were moved together), else
	 * the file as given.
	 */
	public File resolveFile(File f) {
		// A null file, an existing file, or a reader without a source file gives the file
		// unchanged.
		if (f == null || f.exists() || sourceFile == null)
			return f;
		File dir = sourceFile.getAbsoluteFile().getParentFile();
		if (dir != null) {
			// Only the name is kept, so a file in a subfolder is looked for directly beside the
			// source file.
			File g = new File(dir, f.getName());
			if (g.exists())
				return g;
		}
		return f;
	}

	private XMLEvent record(XMLEvent e) {
		currentEvent = e;
		// The offset is -1 when unknown; the last known position is kept then.
		if (e != null && e.getLocation() != null && e.getLocation().getCharacterOffset() >= 0)
			currentPosition = e.getLocation().getCharacterOffset();
		return e;
	}

	public boolean hasNextEvent() {
		return reader.hasNext();
	}

	public XMLEvent nextEvent() throws XMLStreamException {
		return record(reader.nextEvent());
	}

	public boolean hasNext() {
		return reader.hasNext();
	}

	public Object next() {
		// Iterator.next returns Object, so the cast is needed.
		return record((XMLEvent) reader.next());
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public XMLEvent peek() throws XMLStreamException {
		// Peeked events are not recorded; currentEvent stays at the last consumed event.
		return reader.peek();
	}

	public String getElementText() throws XMLStreamException {
		String s = reader.getElementText();
		// getElementText also consumes the end tag without returning it, so the current event is
		// cleared rather than left at the start element.
		currentEvent = null;
		return s;
	}

	public XMLEvent nextTag() throws XMLStreamException {
		return record(reader.nextTag());
	}

	public Object getProperty(String name) {
		return reader.getProperty(name);
	}

	public void close() throws XMLStreamException {
		// Closing an XMLEventReader does not close the stream under it, so the stream is closed
		// here.
		reader.close();
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
