/*
 * Streams a MetaInfo as XML with StAX. Each key whose value has a supported boxed type becomes an
 * empty element. Then each preview becomes an empty element inside the previews array, with its
 * image first stored through the resource manager. XMLStreamException is rethrown as IOException.
 */
package com.t4l.xml.meta;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.t4l.doc.MetaInfo;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

/**
 * Writes a document's meta information as the "meta.xml" entry that MetaInfo.loadXML reads:
 * one element per value (type and value attributes), and an "array" element of type "previews"
 * whose preview images are added to the resource manager as PNG resources.
 */
public class MetaResourceWriter implements ResourceWriter {
	private final MetaInfo metaInfo;
	private final ResourceManager rm;

	public MetaResourceWriter(MetaInfo metaInfo, ResourceManager rm) {
		this.metaInfo = metaInfo;
		this.rm = rm;
	}

	public boolean isComparable() {
		return false;
	}

	/**
	 * Maps a value's class to the type name written; anything else, including null, Double and
	 * Date, yields null.
	 */
	private static String typeOf(Object value) {
		if (value instanceof String) return "string";
		if (value instanceof Integer) return "int";
		if (value instanceof Boolean) return "boolean";
		if (value instanceof Float) return "float";
		if (value instanceof Long) return "long";
		if (value instanceof Short) return "short";
		if (value instanceof Character) return "char";
		if (value instanceof Byte) return "byte";
		return null;
	}

	public void outputResource(OutputStream out) throws IOException {
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("meta");
			Iterator<String> keys = metaInfo.getKeys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = metaInfo.getValue(key);
				String type = typeOf(value);
				// Values with no type name are left out of the file entirely.
				if (type == null)
					continue;
				// The key becomes the element name; the two attributes must follow before any
				// other write, which StAX allows directly after an empty element.
				w.writeEmptyElement(key);
				w.writeAttribute("type", type);
				w.writeAttribute("value", value.toString());
			}
			w.writeStartElement("array");
			w.writeAttribute("type", "previews");
			Iterator<MetaInfo.Preview> previews = metaInfo.getPreviews();
			while (previews.hasNext()) {
				MetaInfo.Preview p = previews.next();
				final BufferedImage img = p.getImage();
				String imageName = p.getImageName();
				if (img != null) {
					// Encoding is handed to an EncodedResourceWriter, and the name the manager
					// returns replaces the preview's own image name; with no image, the given name
					// is kept.
					imageName = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(img, out);
						}
					}, 3);
				}
				Dimension size = p.getImageSize();
				w.writeEmptyElement("preview");
				w.writeAttribute("id", Long.toString(p.getID()));
				// A missing size is written as 0 by 0; null strings become empty attributes.
				w.writeAttribute("width", Integer.toString(size == null ? 0 : size.width));
				w.writeAttribute("height", Integer.toString(size == null ? 0 : size.height));
				w.writeAttribute("name", p.getName() == null ? "" : p.getName());
				w.writeAttribute("image", imageName == null ? "" : imageName);
				w.writeAttribute("object-type", p.getType() == null ? "" : p.getType());
			}
			// Closes the array, then the meta element.
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndDocument();
			// Flushes buffered output into out; the stream is not closed here.
			w.flush();
		} catch (XMLStreamException e) {
			IOException io = new IOException(e.getMessage());
			io.initCause(e);
			throw io;
		}
	}
}
