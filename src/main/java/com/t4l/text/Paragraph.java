package com.t4l.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Styled text: the characters and, for each character, its attributes (the keys named in
 * BasicElement). Converts to and from AttributedStrings and styled documents.
 */
public class Paragraph implements Cloneable, Serializable, HasAttributedString {
	private static final long serialVersionUID = 1L;

	/** How scaleFonts changed the font sizes. */
	public static enum ScaleResponse {
		/** Some size was scaled freely. */
		SCALE,
		/** Some size was held at the minimum. */
		MINIMIZE,
		/** Some size was held at the maximum. */
		MAXIMIZE
	}

	/**
	 * Always as long as attributes has entries: every edit changes both at the same indices.
	 */
	protected StringBuilder text = new StringBuilder();

	/** One attribute set per character; neighbours with equal attributes may share a set. */
	protected ArrayList<AttributeSet> attributes = new ArrayList<AttributeSet>();

	/** The attributes text typed into an empty paragraph gets. */
	protected AttributeSet emptyAttributes = SimpleAttributeSet.EMPTY;

	public Paragraph() {
	}

	public Paragraph(String s) {
		this(s, null);
	}

	public Paragraph(String s, AttributeSet a) {
		insert(0, s, a);
	}

	/** The styled text of an AttributedString (BasicElement keys, or the TextAttribute font keys). */
	public Paragraph(AttributedString s) {
		AttributedCharacterIterator i = s.getIterator();
		for (char c = i.first(); c != AttributedCharacterIterator.DONE; c = i.next()) {
			text.append(c);
			// One set per character at first; collapsing then lets equal neighbours share one set.
			attributes.add(toAttributeSet(i.getAttributes()));
		}
		collapseDataStructure();
	}

	/** The characters start to end of p. */
	public Paragraph(Paragraph p, int start, int end) {
		// Clamps into 0..length with end not below start; (5, 2) on 10 characters gives an empty
		// copy.
		start = Math.max(0, Math.min(start, p.length()));
		end = Math.max(start, Math.min(end, p.length()));
		text.append(p.text, start, end);
		// The sets are shared with p, not copied; this class replaces sets rather than changing
		// them, so edits here do not reach p.
		attributes.addAll(p.attributes.subList(start, end));
		// At the end of p this is p's last character's style.
		emptyAttributes = p.getAttributes(start);
	}

	public int length() {
		return text.length();
	}

	public int getLength() {
		return text.length();
	}

	public String getText() {
		return text.toString();
	}

	public char charAt(int i) {
		return text.charAt(i);
	}

	/** Replaces the text; it takes the attributes of the current first character. */
	public void setText(String s) {
		// Read before clearing, since afterwards getAttributes(0) would return emptyAttributes. An
		// empty s leaves an empty paragraph with that style.
		AttributeSet a = getAttributes(0);
		text.setLength(0);
		attributes.clear();
		emptyAttributes = a;
		insert(0, s, a);
	}

	/** Makes this a copy of p. */
	public void assign(Paragraph p) {
		// New containers, shared sets: the copy can be edited without changing p.
		text = new StringBuilder(p.text);
		attributes = new ArrayList<AttributeSet>(p.attributes);
		emptyAttributes = p.emptyAttributes;
	}

	/**
	 * The attributes of the character at index (or of the last character before it, at the end
	 * of the text).
	 */
	public AttributeSet getAttributes(int index) {
		if (attributes.size() == 0)
			return emptyAttributes;
		// Out-of-range indices clamp: -1 reads the first character and any index past the end
		// reads the last.
		index = Math.max(0, Math.min(index, attributes.size() - 1));
		return attributes.get(index);
	}

	/** Gives the characters start to end exactly the attributes a. */
	public void setAttributes(AttributeSet a, int start, int end) {
		// One copy serves the whole range, so it stays a single run.
		SimpleAttributeSet copy = new SimpleAttributeSet(a);
		// On an empty paragraph this becomes the style of text typed later.
		if (attributes.size() == 0)
			emptyAttributes = copy;
		// The range is clamped to the text; start at or past end changes nothing.
		for (int i = Math.max(0, start); i < Math.min(end, attributes.size()); i++)
			attributes.set(i, copy);
	}

	/** Adds the attributes a (replacing values of the same keys) to the characters start to end. */
	public void addAttributes(AttributeSet a, int start, int end) {
		// An empty paragraph keeps the change for text typed later.
		if (attributes.size() == 0) {
			SimpleAttributeSet s = new SimpleAttributeSet(emptyAttributes);
			s.addAttributes(a);
			emptyAttributes = s;
		}
		// Caches the last conversion, so a run that shared one set shares one new set, not a copy
		// per character.
		AttributeSet lastOld = null, lastNew = null;
		for (int i = Math.max(0, start); i < Math.min(end, attributes.size()); i++) {
			AttributeSet old = attributes.get(i);
			if (old != lastOld) {
				SimpleAttributeSet s = new SimpleAttributeSet(old);
				s.addAttributes(a);
				lastOld = old;
				lastNew = s;
			}
			attributes.set(i, lastNew);
		}
	}

	/** Removes the attribute key from the characters start to end. */
	public void removeAttribute(Object key, int start, int end) {
		for (int i = Math.max(0, start); i < Math.min(end, attributes.size()); i++) {
			AttributeSet old = attributes.get(i);
			// Only characters holding the key change; each gets its own copy, so shared runs split
			// until collapseDataStructure.
			if (old.isDefined(key)) {
				SimpleAttributeSet s = new SimpleAttributeSet(old);
				s.removeAttribute(key);
				attributes.set(i, s);
			}
		}
	}

	/** Inserts plain text with the given attributes (null: those of the character before index). */
	public void insert(int index, String s, AttributeSet a) {
		// Null or empty text inserts nothing and changes no style.
		if (s == null || s.length() == 0)
			return;
		index = Math.max(0, Math.min(index, length()));
		if (a == null)
			a = getAttributes(index - 1);
		text.insert(index, s);
		for (int i = 0; i < s.length(); i++)
			attributes.add(index + i, a);
	}

	public void insert(int index, Paragraph p) {
		index = Math.max(0, Math.min(index, length()));
		text.insert(index, p.text);
		// Takes p's sets as they are; p's emptyAttributes is not used.
		attributes.addAll(index, p.attributes);
	}

	public void append(Paragraph p) {
		insert(length(), p);
	}

	/** Removes the characters start to end. */
	public void delete(int start, int end) {
		start = Math.max(0, Math.min(start, length()));
		end = Math.max(start, Math.min(end, length()));
		if (start == end)
			return;
		// Deleting everything keeps the first character's style for text typed afterwards.
		if (start == 0 && end == length())
			emptyAttributes = getAttributes(0);
		text.delete(start, end);
		attributes.subList(start, end).clear();
	}

	/** Lets neighbouring characters with equal attributes share one attribute set. */
	public void collapseDataStructure() {
		for (int i = 1; i < attributes.size(); i++) {
			AttributeSet a = attributes.get(i), prev = attributes.get(i - 1);
			// Makes equal neighbours the same instance; getElement and createDocument split runs
			// by identity, not by isEqual.
			if (a != prev && a.isEqual(prev))
				attributes.set(i, prev);
		}
	}

	/** The runs of equal attributes as an element tree. */
	public Element getElement() {
		// Collapses first so each run of equal sets is one element.
		collapseDataStructure();
		ArrayList<int[]> runs = new ArrayList<int[]>();
		ArrayList<AttributeSet> runAttributes = new ArrayList<AttributeSet>();
		int start = 0;
		// i == size closes the last run; an empty paragraph gives no runs. Sets A A B give runs
		// [0,2] and [2,3].
		for (int i = 1; i <= attributes.size(); i++) {
			if (i == attributes.size() || attributes.get(i) != attributes.get(start)) {
				runs.add(new int[] { start, i });
				runAttributes.add(attributes.get(start));
				start = i;
			}
		}
		return new ParagraphElement(runs, runAttributes, null, length());
	}

	/**
	 * Multiplies every font size by scale, keeping the results within min and max.
	 * @return what happened to the sizes.
	 */
	public EnumSet<ScaleResponse> scaleFonts(float scale, float min, float max) {
		EnumSet<ScaleResponse> result = EnumSet.noneOf(ScaleResponse.class);
		AttributeSet lastOld = null, lastNew = null;
		for (int i = 0; i < attributes.size(); i++) {
			AttributeSet old = attributes.get(i);
			if (old != lastOld) {
				// A set without a size counts as 12, so a scale of 1.5 gives 18.
				float size = BasicElement.getFont(old).getSize2D() * scale;
				// A size equal to a bound counts as held. The result can hold several values, and
				// is empty for an empty paragraph.
				if (size <= min) {
					size = min;
					result.add(ScaleResponse.MINIMIZE);
				} else if (size >= max) {
					size = max;
					result.add(ScaleResponse.MAXIMIZE);
				} else {
					result.add(ScaleResponse.SCALE);
				}
				SimpleAttributeSet s = new SimpleAttributeSet(old);
				s.addAttribute(BasicElement.FontSize, Float.valueOf(size));
				lastOld = old;
				lastNew = s;
			}
			attributes.set(i, lastNew);
		}
		return result;
	}

	/** The text as an AttributedString with TextAttribute font keys (plus the model's own keys). */
	public AttributedString getAttributedString() {
		AttributedString s = new AttributedString(text.toString());
		if (text.length() == 0)
			return s;
		int start = 0;
		for (int i = 1; i <= attributes.size(); i++) {
			// Runs are found by isEqual here, so no collapse is needed first.
			if (i == attributes.size() || !attributes.get(i).isEqual(attributes.get(start))) {
				Map<AttributedCharacterIterator.Attribute, Object> m = toTextAttributes(attributes.get(start));
				if (m.size() > 0)
					s.addAttributes(m, start, i);
				start = i;
			}
		}
		return s;
	}

	/** The same as getAttributedString(). */
	public AttributedString createAttributedString() {
		return getAttributedString();
	}

	/**
	 * A styled document holding this text.
	 * @param removeFloats whether font sizes are stored as whole numbers (as RTF needs).
	 */
	public DefaultStyledDocument createDocument(boolean removeFloats) {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		try {
			int start = 0;
			for (int i = 1; i <= attributes.size(); i++) {
				// Runs split where the set instance changes; equal sets that are not shared just
				// make more, smaller inserts.
				if (i == attributes.size() || attributes.get(i) != attributes.get(start)) {
					AttributeSet a = attributes.get(start);
					if (removeFloats && a.getAttribute(BasicElement.FontSize) instanceof Number) {
						SimpleAttributeSet s = new SimpleAttributeSet(a);
						s.addAttribute(BasicElement.FontSize,
								Integer.valueOf(Math.round(((Number) a.getAttribute(BasicElement.FontSize)).floatValue())));
						a = s;
					}
					doc.insertString(doc.getLength(), text.substring(start, i), a);
					start = i;
				}
			}
		} catch (BadLocationException e) {
			// Failures are rethrown unchecked, since inserts are only ever made at the document's
			// end.
			throw new RuntimeException(e);
		}
		return doc;
	}

	/** The styled text of a document. */
	public static Paragraph createParagraph(Document doc) {
		Paragraph p = new Paragraph();
		try {
			String s = doc.getText(0, doc.getLength());
			p.text.append(s);
			for (int i = 0; i < s.length(); i++) {
				AttributeSet a = SimpleAttributeSet.EMPTY;
				if (doc instanceof StyledDocument)
					a = ((StyledDocument) doc).getCharacterElement(i).getAttributes();
				SimpleAttributeSet copy = new SimpleAttributeSet(a);
				// Drops the link to the resolving style and the element name, so only the
				// character's own attributes are kept.
				copy.removeAttribute(AttributeSet.ResolveAttribute);
				copy.removeAttribute(AttributeSet.NameAttribute);
				p.attributes.add(copy);
			}
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
		p.collapseDataStructure();
		return p;
	}

	/** The TextAttribute form of the model's attributes (with a ready-made FONT). */
	public static Map<AttributedCharacterIterator.Attribute, Object> toTextAttributes(AttributeSet a) {
		java.util.HashMap<AttributedCharacterIterator.Attribute, Object> m = new java.util.HashMap<AttributedCharacterIterator.Attribute, Object>();
		// getFont fills in defaults, so FAMILY and SIZE are always set, even for an empty set.
		Font font = BasicElement.getFont(a);
		m.put(TextAttribute.FAMILY, font.getFamily());
		m.put(TextAttribute.SIZE, Float.valueOf(font.getSize2D()));
		if (font.isBold())
			m.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		if (font.isItalic())
			m.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		if (Boolean.TRUE.equals(a.getAttribute(BasicElement.Underline)))
			m.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		if (Boolean.TRUE.equals(a.getAttribute(BasicElement.StrikeThrough)))
			m.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		// When both are set, subscript wins.
		if (Boolean.TRUE.equals(a.getAttribute(BasicElement.Subscript)))
			m.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
		else if (Boolean.TRUE.equals(a.getAttribute(BasicElement.Superscript)))
			m.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
		if (a.getAttribute(BasicElement.Misspelling) != null)
			m.put(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_DOTTED);
		Object fg = a.getAttribute(BasicElement.Foreground);
		if (fg instanceof Paint)
			m.put(TextAttribute.FOREGROUND, fg);
		for (Object key : new Object[] { BasicElement.BulletType, BasicElement.Hyperlink, BasicElement.Misspelling,
				BasicElement.MisspellingStart, BasicElement.MisspellingEnd }) {
			Object v = a.getAttribute(key);
			if (v != null)
				m.put((AttributedCharacterIterator.Attribute) key, v);
		}
		return m;
	}

	/** The model's form of AttributedString attributes (TextAttribute or model keys). */
	public static AttributeSet toAttributeSet(Map<AttributedCharacterIterator.Attribute, Object> m) {
		SimpleAttributeSet s = new SimpleAttributeSet();
		// A FONT entry sets a base; explicit FAMILY, SIZE, WEIGHT or POSTURE entries in the loop
		// below override it.
		Font font = (Font) m.get(TextAttribute.FONT);
		if (font != null) {
			s.addAttribute(BasicElement.FontFamily, font.getFamily());
			s.addAttribute(BasicElement.FontSize, Float.valueOf(font.getSize2D()));
			s.addAttribute(BasicElement.Bold, Boolean.valueOf(font.isBold()));
			s.addAttribute(BasicElement.Italic, Boolean.valueOf(font.isItalic()));
		}
		for (Map.Entry<AttributedCharacterIterator.Attribute, Object> e : m.entrySet()) {
			Object k = e.getKey(), v = e.getValue();
			if (k == TextAttribute.FAMILY)
				s.addAttribute(BasicElement.FontFamily, v);
			else if (k == TextAttribute.SIZE && v instanceof Number)
				s.addAttribute(BasicElement.FontSize, Float.valueOf(((Number) v).floatValue()));
			else if (k == TextAttribute.WEIGHT && v instanceof Number)
				s.addAttribute(BasicElement.Bold, Boolean.valueOf(((Number) v).floatValue() >= TextAttribute.WEIGHT_BOLD));
			else if (k == TextAttribute.POSTURE && v instanceof Number)
				s.addAttribute(BasicElement.Italic, Boolean.valueOf(((Number) v).floatValue() > 0));
			else if (k == TextAttribute.UNDERLINE)
				s.addAttribute(BasicElement.Underline, Boolean.valueOf(v != null && !Integer.valueOf(-1).equals(v)));
			else if (k == TextAttribute.STRIKETHROUGH)
				s.addAttribute(BasicElement.StrikeThrough, Boolean.valueOf(Boolean.TRUE.equals(v)));
			else if (k == TextAttribute.SUPERSCRIPT && v instanceof Number) {
				int n = ((Number) v).intValue();
				s.addAttribute(BasicElement.Subscript, Boolean.valueOf(n < 0));
				// Negative means subscript, positive superscript; 0 clears both.
				s.addAttribute(BasicElement.Superscript, Boolean.valueOf(n > 0));
			} else if (k == TextAttribute.FOREGROUND)
				s.addAttribute(BasicElement.Foreground, v);
			else if (BasicElement.supportsAttribute(k))
				s.addAttribute(k, v);
		}
		return s;
	}

	public Object clone() {
		Paragraph p = new Paragraph();
		p.assign(this);
		return p;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Paragraph))
			return false;
		Paragraph p = (Paragraph) obj;
		if (!p.getText().equals(getText()))
			return false;
		// Equal text means equal lengths, so both lists have the same size. emptyAttributes is not
		// compared.
		for (int i = 0; i < attributes.size(); i++) {
			if (!attributes.get(i).isEqual(p.attributes.get(i)))
				return false;
		}
		return true;
	}

	public int hashCode() {
		// Only the text is hashed, which agrees with equals since equal paragraphs have equal
		// text.
		return text.toString().hashCode();
	}

	public String toString() {
		return "Paragraph[\"" + text + "\"]";
	}
}
