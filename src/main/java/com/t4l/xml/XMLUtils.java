/*
 * Converts document values to typed text and reads them back for XML storage. encodeText is the
 * single dispatcher that turns a value into a {type, text} pair. The public encode methods wrap
 * that pair in one of two forms: a text-format tag with escaped content, or, through a StAX
 * writer, an element with a type attribute. On reading, decode and the first two decodeNode
 * overloads pull the type name and raw text out of their source. They then pass both to
 * decodeNode(String, String, Object, Map), which switches on the lowercased type. The resource map
 * passed in resolves resource names and supplies the tables an audio entry is built with.
 */
package com.t4l.xml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.xml.sax.SAXException;

import com.t4l.action.ActionHandler;
import com.t4l.audio.AudioEntry;
import com.t4l.io.ResourceManager;
import com.t4l.net.URLResource;
import com.t4l.raster.looks.Look;

/**
 * Encodes document values as typed text and decodes them again. A value is written either as
 * <code>&lt;type&gt;text&lt;/type&gt;</code> (the text format) or as an element with a "type"
 * attribute and the text as content (the StAX format, as in
 * <code>&lt;property key="k" type="number"&gt;5&lt;/property&gt;</code>). Types: null, string,
 * number, boolean, color, point, rectangle, dimension, insets, transform, numbers, file, url,
 * urlresource, resource (a name in the resource table), stroke, gradient, shape, look, audio (an audio entry in
 * the text format, its sound file a resource), and for any other serializable value "unknown" (Java
 * serialization, in base 64).
 */
public class XMLUtils {
	/**
	 * One factory is shared by all callers; it only builds the Attribute objects that callers hand
	 * to encode(XMLStreamWriter, ...), which writes just their local name and value.
	 */
	private static final XMLEventFactory eventFactory = XMLEventFactory.newInstance();

	public static Attribute createAttribute(String name, String value) {
		return eventFactory.createAttribute(name, value);
	}

	// ---------------------------------------------------------------- encoding

	/** Returns { type, text } for a value. */
	private static String[] encodeText(Object value, ResourceManager rm) {
		// The checks run top to bottom and the first match wins, so specific classes must come
		// before general ones: Point before Point2D, Rectangle before Rectangle2D, and
		// Serializable before Shape, which means a serializable shape is written as "unknown"
		// rather than as a path.
		if (value == null)
			return new String[] { XMLConstants.NULL, "" };
		if (value instanceof String)
			return new String[] { XMLConstants.STRING, "\"" + value + "\"" };
		if (value instanceof Boolean)
			return new String[] { XMLConstants.BOOLEAN, value.toString() };
		// BigDecimal and BigInteger fall through to serialization. The suffix records the boxed
		// type so decodeNumber can restore it: Integer 5 gives "5I" and Double 2.5 gives "2.5D". A
		// Long gets no suffix and still comes back as a Long, because its text has no '.' or
		// exponent.
		if (value instanceof Number && !(value instanceof java.math.BigDecimal) && !(value instanceof java.math.BigInteger)) {
			String suffix = "";
			if (value instanceof Integer) suffix = "I";
			else if (value instanceof Float) suffix = "F";
			else if (value instanceof Double) suffix = "D";
			else if (value instanceof Short) suffix = "S";
			else if (value instanceof Byte) suffix = "B";
			return new String[] { XMLConstants.NUMBER, value.toString() + suffix };
		}
		if (value instanceof Color) {
			Color c = (Color) value;
			// Four integers, red green blue alpha; opaque red is "255 0 0 255", which parseColor
			// reads through its space-separated form.
			return new String[] { XMLConstants.COLOR, c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getAlpha() };
		}
		if (value instanceof Point)
			return new String[] { XMLConstants.POINT, ((Point) value).x + " " + ((Point) value).y };
		// Because Double.toString always writes a '.', as in "3.0 4.0", a Point2D comes back as
		// Point2D.Double while a Point's "3 4" comes back as a Point.
		if (value instanceof Point2D)
			return new String[] { XMLConstants.POINT, ((Point2D) value).getX() + " " + ((Point2D) value).getY() };
		if (value instanceof Rectangle) {
			Rectangle r = (Rectangle) value;
			return new String[] { XMLConstants.RECTANGLE, r.x + " " + r.y + " " + r.width + " " + r.height };
		}
		if (value instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) value;
			return new String[] { XMLConstants.RECTANGLE, r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight() };
		}
		if (value instanceof Dimension)
			return new String[] { XMLConstants.DIMENSION, ((Dimension) value).width + " " + ((Dimension) value).height };
		if (value instanceof Insets) {
			Insets i = (Insets) value;
			// Insets are written top, left, bottom, right, the same order the Insets constructor
			// takes when decoding.
			return new String[] { XMLConstants.INSETS, i.top + " " + i.left + " " + i.bottom + " " + i.right };
		}
		if (value instanceof AffineTransform) {
			double[] m = new double[6];
			((AffineTransform) value).getMatrix(m);
			// getMatrix fills m00 m10 m01 m11 m02 m12, the order the AffineTransform(double[])
			// constructor reads back.
			return new String[] { XMLConstants.TRANSFORM, encodeNumberArray(m, false) };
		}
		// Only flat primitive number arrays match; the component name is written first so
		// decodeNumbers can rebuild the type, e.g. int[]{1, 2} becomes "int 1 2".
		if (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()
				&& value.getClass().getComponentType() != boolean.class && value.getClass().getComponentType() != char.class)
			return new String[] { XMLConstants.NUMBERS, value.getClass().getComponentType().getName() + " " + encodeNumberArray(value, false) };
		if (value instanceof File)
			return new String[] { XMLConstants.FILE, ((File) value).getAbsolutePath() };
		if (value instanceof URL)
			return new String[] { XMLConstants.URL, value.toString() };
		if (value instanceof URLResource)
			return new String[] { XMLConstants.URLRESOURCE, String.valueOf(((URLResource) value).getURL()) };
		if (value instanceof BasicStroke) {
			BasicStroke s = (BasicStroke) value;
			StringBuffer sb = new StringBuffer();
			// Fields are width, cap, join, miter limit and dash phase, then the dash lengths. A
			// 2-wide butt-capped mitred stroke with dash {4, 2} is "2.0 0 0 10.0 0.0 4.0 2.0";
			// decoding treats every number after the fifth as a dash length.
			sb.append(s.getLineWidth()).append(' ').append(s.getEndCap()).append(' ').append(s.getLineJoin()).append(' ')
					.append(s.getMiterLimit()).append(' ').append(s.getDashPhase());
			float[] dash = s.getDashArray();
			for (int i = 0; dash != null && i < dash.length; i++)
				sb.append(' ').append(dash[i]);
			return new String[] { XMLConstants.STROKE, sb.toString() };
		}
		if (value instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) value;
			Color c1 = g.getColor1();
			Color c2 = g.getColor2();
			// Thirteen tokens: point 1 x y, color 1 rgba, point 2 x y, color 2 rgba, and the
			// cyclic flag last.
			return new String[] { XMLConstants.GRADIENT,
					g.getPoint1().getX() + " " + g.getPoint1().getY() + " " + c1.getRed() + " " + c1.getGreen() + " " + c1.getBlue() + " " + c1.getAlpha() + " "
							+ g.getPoint2().getX() + " " + g.getPoint2().getY() + " " + c2.getRed() + " " + c2.getGreen() + " " + c2.getBlue() + " " + c2.getAlpha() + " "
							+ g.isCyclic() };
		}
		if (value instanceof Look)
			return new String[] { XMLConstants.LOOK, ((Look) value).getXML() };
		// The exact-class test skips subclasses, and without a resource manager an entry falls
		// through to serialization. The text comes from outputXML with an empty indent and is
		// later wrapped in an audio element for parsing.
		if (value.getClass() == AudioEntry.class && rm != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			((AudioEntry) value).outputXML(new PrintStream(bytes, true, StandardCharsets.UTF_8), "", rm);
			return new String[] { XMLConstants.AUDIO, bytes.toString(StandardCharsets.UTF_8) };
		}
		// If writing the object throws, for example because a field is not serializable, the
		// exception is dropped and the value falls through to the Shape check.
		if (value instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				return new String[] { XMLConstants.UNKNOWN, Base64.getEncoder().encodeToString(bytes.toByteArray()) };
			} catch (Exception e) {
				// falls through to the shape or null encoding
			}
		}
		if (value instanceof Shape)
			return new String[] { XMLConstants.SHAPE, encodeShape((Shape) value) };
		// Last resort: the value is logged to standard error and written with the null type, so it
		// reads back as null.
		System.err.println("XMLUtils: no encoding for " + value.getClass().getName());
		return new String[] { XMLConstants.NULL, "" };
	}

	/**
	 * Writes the winding letter "e" or "n", then each segment as a letter followed by its
	 * coordinates. A closed triangle becomes "n m 0.0 0.0 l 4.0 0.0 l 0.0 3.0 z", which
	 * decodeShape parses token by token.
	 */
	private static String encodeShape(Shape shape) {
		StringBuffer sb = new StringBuffer();
		PathIterator i = shape.getPathIterator(null);
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "e" : "n");
		double[] c = new double[6];
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			int n = 0;
			switch (k) {
			case PathIterator.SEG_MOVETO: sb.append(" m"); n = 2; break;
			case PathIterator.SEG_LINETO: sb.append(" l"); n = 2; break;
			case PathIterator.SEG_QUADTO: sb.append(" q"); n = 4; break;
			case PathIterator.SEG_CUBICTO: sb.append(" c"); n = 6; break;
			// SEG_CLOSE carries no coordinates, so n stays 0 and only "z" is written.
			default: sb.append(" z");
			}
			for (int j = 0; j < n; j++)
				sb.append(' ').append(c[j]);
			i.next();
		}
		return sb.toString();
	}

	/**
	 * Works character by character, so the '&' of an already produced entity is never escaped
	 * twice; apostrophes are left as they are.
	 */
	private static String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		if (s.indexOf('&') < 0)
			return s;
		// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<"; text without
		// '&' is returned untouched.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** The value in the text format: &lt;type&gt;text&lt;/type&gt;. */
	public static String encode(Object value, ResourceManager rm) {
		String[] s = encodeText(value, rm);
		// The type constant is both the opening and closing tag name, and only the text is
		// escaped: the string a<b becomes the tag around &quot;a&lt;b&quot;.
		return "<" + s[0] + ">" + escape(s[1]) + "</" + s[0] + ">";
	}

	/** The value as a string that decodeNode(String, Map) reads back. */
	public static String getEncodedString(Object value, ResourceManager rm) {
		return encode(value, rm);
	}

	/** Writes the value as an element with the given attributes, a "type" attribute and the text. */
	public static void encode(XMLStreamWriter writer, String elementName, Attribute[] attributes, Object value, ResourceManager rm) throws XMLStreamException {
		String[] s = encodeText(value, rm);
		writer.writeStartElement(elementName);
		for (int i = 0; attributes != null && i < attributes.length; i++)
			writer.writeAttribute(attributes[i].getName().getLocalPart(), attributes[i].getValue());
		// The type attribute follows the caller's attributes; no escape is done here because
		// writeCharacters escapes the text itself.
		writer.writeAttribute(XMLConstants.TYPE, s[0]);
		writer.writeCharacters(s[1]);
		writer.writeEndElement();
	}

	public static String describeColor(Color c) {
		// Lowercase hex with alpha appended only when the color is not opaque: (255, 0, 0, 128)
		// gives "#ff000080", which parseColor reads back.
		String s = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
		if (c.getAlpha() != 255)
			s += String.format("%02x", c.getAlpha());
		return s;
	}

	/** Reads "#rrggbb", "#rrggbbaa", "rgb(r,g,b)" or "r g b [a]". */
	public static Color parseColor(String s) {
		s = s.trim();
		if (s.startsWith("#")) {
			String h = s.substring(1);
			// Three-digit shorthand doubles each digit, so "#f80" becomes "ff8800".
			if (h.length() == 3)
				h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
			int r = Integer.parseInt(h.substring(0, 2), 16);
			int g = Integer.parseInt(h.substring(2, 4), 16);
			int b = Integer.parseInt(h.substring(4, 6), 16);
			// Alpha is read only when at least eight hex digits are present; otherwise the color
			// is opaque.
			int a = h.length() >= 8 ? Integer.parseInt(h.substring(6, 8), 16) : 255;
			return new Color(r, g, b, a);
		}
		// For "rgb(10, 20, 30)" only the text between the brackets is kept, and parseDoubles
		// treats the commas as separators; values are cast to int, dropping fractions.
		if (s.startsWith("rgb"))
			s = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'));
		double[] v = parseDoubles(s);
		return new Color((int) v[0], (int) v[1], (int) v[2], v.length > 3 ? (int) v[3] : 255);
	}

	private static double[] parseDoubles(String s) {
		// Spaces, commas, tabs and line breaks all separate numbers. Empty text yields an empty
		// array, so callers that index d[0] throw on it.
		StringTokenizer st = new StringTokenizer(s, " ,\t\n\r");
		double[] d = new double[st.countTokens()];
		for (int i = 0; i < d.length; i++)
			d[i] = Double.parseDouble(st.nextToken());
		return d;
	}

	public static long[] parseLongArray(String s) {
		StringTokenizer st = new StringTokenizer(s, " ,\t\n\r");
		long[] l = new long[st.countTokens()];
		for (int i = 0; i < l.length; i++)
			l[i] = Long.parseLong(st.nextToken());
		return l;
	}

	/**
	 * Writes the space-separated form parseLongArray reads; a null array gives an empty string.
	 */
	public static String toString(long[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; array != null && i < array.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/** The numbers of an array (of any number type, or nested arrays), separated by spaces. */
	public static String encodeNumberArray(Object array, boolean rounded) {
		StringBuffer sb = new StringBuffer();
		appendNumbers(sb, array, rounded);
		return sb.toString();
	}

	/**
	 * Recurses so nested arrays flatten into one list: int[][]{{1, 2}, {3}} gives "1 2 3". Null
	 * elements are skipped, non-numbers are written with toString, and when rounded each number
	 * becomes the nearest long, so 2.5 gives "3".
	 */
	private static void appendNumbers(StringBuffer sb, Object array, boolean rounded) {
		if (array == null)
			return;
		if (!array.getClass().isArray()) {
			if (sb.length() > 0)
				sb.append(' ');
			if (array instanceof Number)
				sb.append(rounded ? Long.toString(Math.round(((Number) array).doubleValue())) : array.toString());
			else
				sb.append(array);
			return;
		}
		int n = Array.getLength(array);
		for (int i = 0; i < n; i++)
			appendNumbers(sb, Array.get(array, i), rounded);
	}

	/** Reads numbers separated by spaces or commas into a float[]. */
	public static Object decodeNumberArray(String s) {
		// The result is always a float[], whatever precision the text had.
		double[] d = parseDoubles(s);
		float[] f = new float[d.length];
		for (int i = 0; i < d.length; i++)
			f[i] = (float) d[i];
		return f;
	}

	// ---------------------------------------------------------------- decoding

	public static String getAttribute(XMLEvent e, String name) {
		return getAttribute(e, name, null);
	}

	/** The attribute of a start element, or defaultValue. */
	public static String getAttribute(XMLEvent e, String name, String defaultValue) {
		// A null event or any event that is not a start element yields the default.
		if (e == null || !e.isStartElement())
			return defaultValue;
		StartElement se = e.asStartElement();
		Attribute a = se.getAttributeByName(QName.valueOf(name));
		return a == null ? defaultValue : a.getValue();
	}

	/**
	 * Reads the value of the element the reader is at (its current event): the type attribute and
	 * the text up to the element's end, which is consumed.
	 */
	public static Object decodeNode(StaxDocumentReader reader, Map resources) throws IOException, XMLStreamException {
		XMLEvent e = reader.currentEvent();
		// An element without a type attribute is read as a string.
		String type = getAttribute(e, XMLConstants.TYPE, XMLConstants.STRING);
		StringBuffer text = new StringBuffer();
		// depth counts nested start elements, so their text is collected too and only the
		// element's own end stops the loop: <p type="x">a<b>c</b>d</p> gives "acd".
		int depth = 0;
		while (reader.hasNext()) {
			XMLEvent ev = reader.nextEvent();
			if (ev.isCharacters())
				text.append(ev.asCharacters().getData());
			else if (ev.isStartElement())
				depth++;
			else if (ev.isEndElement()) {
				if (depth == 0)
					break;
				depth--;
			}
		}
		return decodeNode(type, text.toString(), null, resources);
	}

	/** Reads a value written by getEncodedString. */
	public static Object decodeNode(String xml, Map table) throws IOException, ParserConfigurationException, SAXException {
		// Expects the type tag with no attributes: for "<T>5I</T>" the type is "T" and the text
		// "5I". The text must be unescaped here because encode escaped it, while the StAX path
		// already receives unescaped characters.
		String text = xml.trim();
		text = text.substring(text.indexOf('<') + 1);
		String type = text.substring(0, text.indexOf('>'));
		text = text.substring(text.indexOf('>') + 1);
		text = text.substring(0, text.lastIndexOf("</" + type + ">"));
		return decodeNode(type, unescape(text), null, table);
	}

	/** Reads a tag of the text format. */
	public static Object decode(XMLTag tag, Map resources) throws IOException {
		String text = tag.getValue(false);
		// A tag with no value is decoded as empty text.
		return decodeNode(tag.getName(), text == null ? "" : text, null, resources);
	}

	/**
	 * Decodes the text of a value of the given type.
	 * @param context not used by these types (may be null).
	 * @param resources the document's resources by name (URLs or files).
	 */
	public static Object decodeNode(String type, String text, Object context, Map resources) throws IOException {
		// Only the type name is lowercased; string text is kept untrimmed, and every other type is
		// trimmed below.
		type = type.toLowerCase();
		if (type.equals(XMLConstants.NULL))
			return null;
		if (type.equals(XMLConstants.STRING)) {
			if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
				return text.substring(1, text.length() - 1);
			return text;
		}
		String t = text.trim();
		if (type.equals(XMLConstants.BOOLEAN))
			return Boolean.valueOf(t);
		if (type.equals(XMLConstants.NUMBER))
			return decodeNumber(t);
		if (type.equals(XMLConstants.COLOR))
			return parseColor(t);
		if (type.equals(XMLConstants.POINT)) {
			double[] d = parseDoubles(t);
			// No '.' or 'E' means integer form; text written by encodeText always contains one for
			// Point2D, so the original class is restored.
			if (t.indexOf('.') < 0 && t.indexOf('E') < 0)
				return new Point((int) d[0], (int) d[1]);
			return new Point2D.Double(d[0], d[1]);
		}
		if (type.equals(XMLConstants.RECTANGLE)) {
			double[] d = parseDoubles(t);
			if (t.indexOf('.') < 0 && t.indexOf('E') < 0)
				return new Rectangle((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
			return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
		}
		if (type.equals(XMLConstants.DIMENSION)) {
			double[] d = parseDoubles(t);
			// Dimensions and insets are always integers; fractional parts are truncated.
			return new Dimension((int) d[0], (int) d[1]);
		}
		if (type.equals(XMLConstants.INSETS)) {
			double[] d = parseDoubles(t);
			return new Insets((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
		}
		if (type.equals(XMLConstants.TRANSFORM))
			return new AffineTransform(parseDoubles(t));
		if (type.equals(XMLConstants.NUMBERS))
			return decodeNumbers(t);
		if (type.equals(XMLConstants.FILE)) {
			// The path may arrive quoted, and one pair of quotes is stripped.
			if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\""))
				t = t.substring(1, t.length() - 1);
			return new File(t);
		}
		if (type.equals(XMLConstants.URL))
			return new URL(t);
		if (type.equals(XMLConstants.URLRESOURCE))
			return new URLResource(t.length() == 0 || t.equals("null") ? null : new URL(t));
		if (type.equals(XMLConstants.RESOURCE)) {
			// The entry as the reader stored it (a URL): VisualImage, AudioEntry and the others cast it to URL.
			return resources == null ? null : resources.get(t);
		}
		if (type.equals(XMLConstants.STROKE)) {
			double[] d = parseDoubles(t);
			float[] dash = null;
			// Needs at least five numbers; for a seven-number text the last two form the dash
			// array.
			if (d.length > 5) {
				dash = new float[d.length - 5];
				for (int i = 0; i < dash.length; i++)
					dash[i] = (float) d[i + 5];
			}
			return new BasicStroke((float) d[0], (int) d[1], (int) d[2], (float) d[3], dash, (float) d[4]);
		}
		if (type.equals(XMLConstants.GRADIENT)) {
			StringTokenizer st = new StringTokenizer(t);
			double[] d = new double[12];
			for (int i = 0; i < 12; i++)
				d[i] = Double.parseDouble(st.nextToken());
			// The cyclic flag may be missing, in which case it is read as false; fewer than twelve
			// numbers make nextToken throw.
			boolean cyclic = st.hasMoreTokens() && Boolean.parseBoolean(st.nextToken());
			return new GradientPaint((float) d[0], (float) d[1], new Color((int) d[2], (int) d[3], (int) d[4], (int) d[5]),
					(float) d[6], (float) d[7], new Color((int) d[8], (int) d[9], (int) d[10], (int) d[11]), cyclic);
		}
		if (type.equals(XMLConstants.SHAPE))
			return decodeShape(t);
		// A look is rebuilt from the XML text its getXML wrote; empty text gives null.
		if (type.equals(XMLConstants.LOOK))
			return t.length() == 0 ? null : new Look(t);
		if (type.equals(XMLConstants.AUDIO)) {
			// The text is wrapped in an audio element so the parser gets a single root whose first
			// tag is the entry. A Hashtable of resources is passed as is, any other map is copied
			// into one, and null becomes an empty table.
			XMLTag tag = new XMLParser(new ByteArrayInputStream(("<audio>" + t + "</audio>").getBytes(StandardCharsets.UTF_8))).getTags().getTag(0);
			return new AudioEntry(tag, resources instanceof Hashtable ? (Hashtable) resources : new Hashtable(resources == null ? new Hashtable() : resources), null);
		}
		// Any remaining type with empty text is null before serialization is tried.
		if (t.length() == 0)
			return null;
		// "unknown" and the other types: a serialized object
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(t)))) {
			// The filter is set before readObject, so a class the ACTION_CLASSES filter rejects
			// makes the read fail with an InvalidClassException, which is an IOException.
			in.setObjectInputFilter(ActionHandler.ACTION_CLASSES);
			return in.readObject();
		} catch (IllegalArgumentException e) {
			System.err.println("XMLUtils: unsupported type \"" + type + "\"");
			return null;
		} catch (ClassNotFoundException e) {
			throw new IOException("The class of a value was not found: " + e.getMessage(), e);
		}
	}

	private static Number decodeNumber(String t) {
		// A trailing letter is taken as the type suffix in either case: "5I" gives Integer 5 and
		// "2.5d" gives Double 2.5. Without a suffix, "7" becomes a Long while "1e3" becomes Double
		// 1000.0. Empty text throws at charAt.
		char last = t.charAt(t.length() - 1);
		String n = Character.isLetter(last) ? t.substring(0, t.length() - 1) : t;
		switch (Character.toUpperCase(last)) {
		case 'I': return Integer.valueOf(n);
		case 'F': return Float.valueOf(n);
		case 'D': return Double.valueOf(n);
		case 'S': return Short.valueOf(n);
		case 'B': return Byte.valueOf(n);
		case 'L': return Long.valueOf(n);
		}
		if (n.indexOf('.') < 0 && n.indexOf('E') < 0 && n.indexOf('e') < 0)
			return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private static Object decodeNumbers(String t) {
		// The word before the first space names the array type, and text without a space yields an
		// empty array. Unknown names give double[]. Long values are parsed directly so large
		// values are not rounded through double; "int 1 2" gives int[]{1, 2}.
		int i = t.indexOf(' ');
		String kind = i < 0 ? t : t.substring(0, i);
		double[] d = i < 0 ? new double[0] : parseDoubles(t.substring(i + 1));
		Class<?> c;
		if (kind.equals("int")) c = int.class;
		else if (kind.equals("long")) c = long.class;
		else if (kind.equals("float")) c = float.class;
		else if (kind.equals("short")) c = short.class;
		else if (kind.equals("byte")) c = byte.class;
		else c = double.class;
		if (c == long.class && i >= 0)
			return parseLongArray(t.substring(i + 1));
		Object array = Array.newInstance(c, d.length);
		for (int j = 0; j < d.length; j++) {
			if (c == int.class) Array.setInt(array, j, (int) d[j]);
			else if (c == long.class) Array.setLong(array, j, (long) d[j]);
			else if (c == float.class) Array.setFloat(array, j, (float) d[j]);
			else if (c == short.class) Array.setShort(array, j, (short) d[j]);
			else if (c == byte.class) Array.setByte(array, j, (byte) d[j]);
			else Array.setDouble(array, j, d[j]);
		}
		return array;
	}

	private static Shape decodeShape(String t) {
		StringTokenizer st = new StringTokenizer(t);
		// The first token is always consumed as the winding letter, and anything but "e" means
		// non-zero. Coordinates are read as floats, so doubles written by encodeShape lose
		// precision, and any unknown letter closes the path.
		GeneralPath p = new GeneralPath(st.hasMoreTokens() && st.nextToken().equals("e") ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
		while (st.hasMoreTokens()) {
			String k = st.nextToken();
			if (k.equals("m"))
				p.moveTo(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
			else if (k.equals("l"))
				p.lineTo(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
			else if (k.equals("q"))
				p.quadTo(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
			else if (k.equals("c"))
				p.curveTo(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
						Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
			else
				p.closePath();
		}
		return p;
	}

	/** Prints a tag tree, indented, for debugging. */
	public static void println(PrintStream out, XMLTag tag, String indent) {
		// Tags without children print on one line; otherwise the children follow, each level
		// indented by one more tab, before the closing tag.
		StringBuffer sb = new StringBuffer();
		sb.append(indent).append('<').append(tag.getName());
		for (int i = 0; i < tag.getAttributeCount(); i++)
			sb.append(' ').append(tag.getAttribute(i).toString());
		sb.append('>');
		String v = tag.getValue(true);
		if (v != null)
			sb.append(escape(v));
		if (tag.getTagCount() == 0) {
			out.println(sb.append("</").append(tag.getName()).append('>'));
			return;
		}
		out.println(sb);
		for (int i = 0; i < tag.getTagCount(); i++)
			println(out, tag.getTag(i), indent + "\t");
		out.println(indent + "</" + tag.getName() + ">");
	}
}
