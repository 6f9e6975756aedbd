package com.t4l.text;

import java.awt.Font;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A run of text that shares one set of attributes: a leaf of a paragraph's element tree. Also
 * names the attribute keys of the text model: the character styles are the StyleConstants keys
 * (so documents round-trip through RTF), and the model's own keys (bullets, links, spelling) are
 * AttributedCharacterIterator attributes, so they also work in AttributedStrings.
 */
public class BasicElement implements Element, Cloneable {

	/** An attribute key of the text model. */
	public static class Key extends AttributedCharacterIterator.Attribute {
		private static final long serialVersionUID = 1L;

		/**
		 * Maps names to keys, so readResolve can return the one instance of each name. Attribute
		 * equality is identity, so a deserialized copy would match no attribute set entry.
		 */
		private static final HashMap<String, Key> keys = new HashMap<String, Key>();

		protected Key(String name) {
			super(name);
			synchronized (keys) {
				// A later key with the same name replaces the earlier one in the map.
				keys.put(name, this);
			}
		}

		/** Serialized keys resolve to the single instance of that name. */
		protected Object readResolve() {
			synchronized (keys) {
				Key k = keys.get(getName());
				// A name with no key keeps the deserialized instance, which equals none of the
				// constants.
				return k == null ? this : k;
			}
		}
	}

	/** Boolean. */
	public static final Object Bold = StyleConstants.Bold;

	/** Boolean. */
	public static final Object Italic = StyleConstants.Italic;

	/** Boolean. */
	public static final Object Underline = StyleConstants.Underline;

	/** Boolean. */
	public static final Object StrikeThrough = StyleConstants.StrikeThrough;

	/** Boolean. */
	public static final Object Subscript = StyleConstants.Subscript;

	/** Boolean. */
	public static final Object Superscript = StyleConstants.Superscript;

	/** String: a font family name. */
	public static final Object FontFamily = StyleConstants.FontFamily;

	/** Number: the font size in points. */
	public static final Object FontSize = StyleConstants.FontSize;

	/** Paint: the text fill (a Color, or a fancier Paint). */
	public static final Object Foreground = StyleConstants.Foreground;

	/** Integer: one of the BULLET_TYPE_ values. */
	public static final Key BulletType = new Key("bullet type");

	/** com.t4l.html.Hyperlink. */
	public static final Key Hyperlink = new Key("hyperlink");

	/** String[]: the run is (part of) a misspelled word; the value holds the suggestions. */
	public static final Key Misspelling = new Key("misspelling");

	/** Integer: where the misspelled word starts. */
	public static final Key MisspellingStart = new Key("misspelling start");

	/** Integer: where the misspelled word ends. */
	public static final Key MisspellingEnd = new Key("misspelling end");

	public static final Integer BULLET_TYPE_NONE = Integer.valueOf(0);

	public static final Integer BULLET_TYPE_PLAIN = Integer.valueOf(1);

	public static final Integer BULLET_TYPE_NUMBER = Integer.valueOf(2);

	/** Sub- and superscript text is drawn at this fraction of the font size. */
	public static final float SUBSCRIPT_SIZE_MULTIPLIER = .6f;

	public static final float SUPERSCRIPT_SIZE_MULTIPLIER = .6f;

	/** How far (as a fraction of the font size) subscript text drops below the baseline. */
	public static final float SUBSCRIPT_DY_FRACTION = -.2f;

	/** How far (as a fraction of the font size) superscript text rises above the baseline. */
	public static final float SUPERSCRIPT_DY_FRACTION = .4f;

	public static final String DEFAULT_FONT_FAMILY = "SansSerif";

	public static final float DEFAULT_FONT_SIZE = 12;

	/** Whether paint fills of text follow the text when it is transformed. */
	public static boolean TRANSFORM_FILLS = false;

	/**
	 * The keys supportsAttribute accepts; toAttributeSet drops attributes of any other key.
	 */
	private static final Object[] ALL = { Bold, Italic, Underline, StrikeThrough, Subscript, Superscript, FontFamily,
			FontSize, Foreground, BulletType, Hyperlink, Misspelling, MisspellingStart, MisspellingEnd };

	/** Whether the text model keeps attributes of this kind. */
	public static boolean supportsAttribute(Object a) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].equals(a))
				return true;
		}
		return false;
	}

	/** The font the attributes describe (family, size, bold, italic), with defaults for what is missing. */
	public static Font getFont(AttributeSet set) {
		String family = DEFAULT_FONT_FAMILY;
		float size = DEFAULT_FONT_SIZE;
		int style = Font.PLAIN;
		if (set != null) {
			Object obj = set.getAttribute(FontFamily);
			if (obj instanceof String)
				family = (String) obj;
			obj = set.getAttribute(FontSize);
			if (obj instanceof Number)
				size = ((Number) obj).floatValue();
			// Only Boolean.TRUE sets bold or italic; a missing or other value leaves the font
			// plain.
			if (Boolean.TRUE.equals(set.getAttribute(Bold)))
				style |= Font.BOLD;
			if (Boolean.TRUE.equals(set.getAttribute(Italic)))
				style |= Font.ITALIC;
		}
		// Built at size 1, then derived, because the Font constructor takes only an int size;
		// deriving keeps fractional sizes such as 10.5.
		return new Font(family, style, 1).deriveFont(size);
	}

	protected Element parent;

	protected SimpleAttributeSet attributes;

	protected int start, end;

	public BasicElement(Element parent, AttributeSet attributes, int start, int end) {
		this.parent = parent;
		// The set is copied, so later changes to the caller's set do not reach this run. Null
		// gives an empty set.
		this.attributes = new SimpleAttributeSet(attributes == null ? SimpleAttributeSet.EMPTY : attributes);
		this.start = start;
		this.end = end;
	}

	public Document getDocument() {
		return parent == null ? null : parent.getDocument();
	}

	public Element getParentElement() {
		return parent;
	}

	public String getName() {
		return "content";
	}

	public AttributeSet getAttributes() {
		return attributes;
	}

	/** The value of one attribute of this run, or null. */
	public Object getAttribute(Object key) {
		return attributes.getAttribute(key);
	}

	public int getStartOffset() {
		return start;
	}

	public int getEndOffset() {
		return end;
	}

	/**
	 * A leaf has no child elements, so there is no index to give.
	 */
	public int getElementIndex(int offset) {
		return -1;
	}

	public int getElementCount() {
		return 0;
	}

	public Element getElement(int index) {
		return null;
	}

	public boolean isLeaf() {
		return true;
	}

	public Object clone() {
		// The constructor copies the attributes, so the clone's set is its own; the parent is
		// shared.
		return new BasicElement(parent, attributes, start, end);
	}

	public String toString() {
		return "BasicElement[" + start + "-" + end + " " + attributes + "]";
	}
}
