package com.t4l.awt;

import com.t4l.html.Hyperlink;
import com.t4l.html.WebSafeFont;
import com.t4l.spell.SimpleSpellCheck;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * An editable text box whose characters each have their own style (font, size, color,
 * decorations, links, bullets), kept in a Paragraph.
 */
public class StyledTextBox extends CachedTextBox implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ALIGN_LEFT = StyleConstants.ALIGN_LEFT;

	public static final int ALIGN_CENTER = StyleConstants.ALIGN_CENTER;

	public static final int ALIGN_RIGHT = StyleConstants.ALIGN_RIGHT;

	public static final int ALIGN_JUSTIFIED = StyleConstants.ALIGN_JUSTIFIED;

	public static final int VALIGN_TOP = 0;

	public static final int VALIGN_MIDDLE = 1;

	public static final int VALIGN_BOTTOM = 2;

	/**
	 * This holds the text and the attributes of every character. Every edit of the text goes
	 * through it.
	 */
	protected Paragraph paragraph = new Paragraph();

	protected int alignment = ALIGN_LEFT;

	/**
	 * horizontalAlignment is a fraction from 0 (left) to 1 (right). setAlignment and
	 * setHorizontalAlignment keep it and alignment consistent.
	 */
	protected float horizontalAlignment = 0, verticalAlignment = 0, verticalJustification = 0;

	/** Font sizes are drawn this many times larger. */
	protected float scale = 1;

	/**
	 * runSpellcheck and collapseRuns only control what changed() does after each edit.
	 */
	protected boolean spellCheckEnabled = true, runSpellcheck = true, collapseRuns = true;

	/** The text as it was before prepForSVG changed it. */
	private transient Paragraph preSVGParagraph;

	/** The link under the mouse, or null. */
	private transient Hyperlink hoveredLink;

	/** Whether the link under the mouse is drawn highlighted. */
	private boolean colorLinks = true;

	/** The caret height when there is no text to take it from. */
	private float defaultCursorSize = 12;

	public StyledTextBox() {
	}

	public StyledTextBox(String text) {
		setText(text);
	}

	protected void changed() {
		// Every edit ends here, so cached layouts are rebuilt for the new text. Spelling is
		// checked after the runs are merged.
		clearCache();
		if (collapseRuns)
			paragraph.collapseDataStructure();
		if (runSpellcheck)
			checkSpelling(false);
	}

	/* ---------------- text ---------------- */

	public Paragraph getParagraph() {
		return paragraph;
	}

	public void setParagraph(Paragraph p) {
		paragraph = (Paragraph) p.clone();
		// The caret is kept within the new text length.
		setSelection(Math.min(getSelectionStart(), getTextLength()), -1);
		changed();
	}

	public int getTextLength() {
		return paragraph.length();
	}

	public String getText() {
		return paragraph.getText();
	}

	public void setText(String s) {
		if (s == null)
			s = "";
		paragraph.setText(s);
		// The caret moves to the end only when the old selection reaches past the new text.
		if (selection1 > s.length() || selection2 > s.length())
			setSelection(s.length(), -1);
		changed();
	}

	public void setAttributedString(AttributedString s) {
		paragraph = new Paragraph(s);
		if (selection1 > getTextLength() || selection2 > getTextLength())
			setSelection(getTextLength(), -1);
		changed();
	}

	/**
	 * The text as drawn: TextAttribute font keys, with sizes times the scale, and the link under
	 * the mouse underlined.
	 */
	public AttributedString getAttributedString() {
		// Without scaling or a highlighted link, the paragraph's own string is used. Otherwise a
		// clone is changed, so the stored styles never get the scaled sizes or the hover
		// underline.
		if (scale == 1 && (hoveredLink == null || !colorLinks))
			return paragraph.getAttributedString();
		Paragraph p = (Paragraph) paragraph.clone();
		if (scale != 1)
			p.scaleFonts(scale, 0, Float.MAX_VALUE);
		if (hoveredLink != null && colorLinks) {
			SimpleAttributeSet a = new SimpleAttributeSet();
			a.addAttribute(BasicElement.Underline, Boolean.TRUE);
			for (int i = 0; i < p.length(); i++) {
				// Every character whose link equals the hovered one is underlined, wherever it
				// appears in the text.
				if (hoveredLink.equals(p.getAttributes(i).getAttribute(BasicElement.Hyperlink)))
					p.addAttributes(a, i, i + 1);
			}
		}
		return p.getAttributedString();
	}

	/** Inserts styled text in place of the selection. */
	public void insert(AttributedString s) {
		insert(new Paragraph(s));
	}

	/** Multiplies every font size by scale, keeping sizes within min and max. */
	public java.util.EnumSet<Paragraph.ScaleResponse> scaleFonts(float scale, float min, float max) {
		java.util.EnumSet<Paragraph.ScaleResponse> r = paragraph.scaleFonts(scale, min, max);
		clearCache();
		return r;
	}

	/**
	 * Follows the mouse (p in this box's coordinates, or null when it left) to know which link it
	 * is over.
	 * @param colorLinks whether the link under the mouse is drawn highlighted.
	 * @return whether the box must be repainted.
	 */
	public boolean setMouse(Point2D p, int id, boolean colorLinks) {
		this.colorLinks = colorLinks;
		Hyperlink link = null;
		// The hovered link is cleared when the mouse exits or is outside the bounds.
		if (p != null && id != java.awt.event.MouseEvent.MOUSE_EXITED && getBounds().contains(p))
			link = getLink(p);
		// This covers both null, the same object, or equal links. Nothing changes then, so no
		// repaint is needed.
		if (link == hoveredLink || (link != null && link.equals(hoveredLink)))
			return false;
		hoveredLink = link;
		clearCache();
		// The hovered link is always updated, but a repaint is only asked for when links are
		// highlighted.
		return colorLinks;
	}

	/** The height of the caret when the box has no text. */
	public void setDefaultCursorSize(float f) {
		defaultCursorSize = f;
	}

	/** Lets go of the cached layouts (and keeps none until uncache()). */
	public void cache() {
		setCachingEnabled(false);
		clearCache();
	}

	public void uncache() {
		setCachingEnabled(true);
	}

	/** The outlines of the text, where it is drawn. */
	public Shape getShape() {
		java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
		TextLine[] layouts = getLayouts(IGNORE_SELECTION);
		float[][] positions = getLayoutPositions(layouts, insetBounds, horizontalAlignment, verticalAlignment,
				verticalJustification, null);
		for (int a = 0; a < layouts.length; a++) {
			// The row position is its top. Adding the ascent gives the baseline, which is the
			// origin of a TextLayout outline.
			float x = positions[a][0], y = positions[a][1] + layouts[a].getAscent();
			if (layouts[a].getPrefix() != null)
				path.append(layouts[a].getPrefix().getTextLayout()
						.getOutline(AffineTransform.getTranslateInstance(x, y)), false);
			// The content starts after the prefix's advance, for example a bullet.
			path.append(layouts[a].getContent().getTextLayout()
					.getOutline(AffineTransform.getTranslateInstance(x + layouts[a].getPrefixAdvance(), y)), false);
		}
		return path;
	}

	/** Replaces the text with the text and styles of a document (and its first paragraph's alignment). */
	public void setDocument(Document doc) {
		paragraph = Paragraph.createParagraph(doc);
		if (doc instanceof StyledDocument) {
			// Only the alignment of the document's first paragraph is read. The others are not
			// kept.
			Object a = ((StyledDocument) doc).getParagraphElement(0).getAttributes().getAttribute(StyleConstants.Alignment);
			if (a instanceof Integer)
				setAlignment(((Integer) a).intValue());
		}
		setSelection(Math.min(getSelectionStart(), getTextLength()), -1);
		changed();
	}

	/** A styled document with this text, its styles and its alignment. */
	public DefaultStyledDocument createDocument(boolean removeFloats) {
		DefaultStyledDocument doc = paragraph.createDocument(removeFloats);
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setAlignment(a, alignment);
		// The range covers at least one character, so an empty document still gets the alignment.
		doc.setParagraphAttributes(0, Math.max(1, doc.getLength()), a, false);
		return doc;
	}

	protected Font getFont(int characterIndex) {
		return BasicElement.getFont(paragraph.getAttributes(characterIndex));
	}

	/* ---------------- editing ---------------- */

	/** Replaces the selection (or inserts at the caret) with s, which takes the caret's style. */
	public void insert(String s) {
		// With no caret (negative start), text goes at 0. The end is never before the start.
		int start = Math.max(0, getSelectionStart()), end = Math.max(start, getSelectionEnd());
		// Typed text takes the style of the character before the caret, or of the first selected
		// character. The style is read before the selection is deleted.
		AttributeSet a = paragraph.getAttributes(start == end ? start - 1 : start);
		paragraph.delete(start, end);
		paragraph.insert(start, s, a);
		setSelection(start + s.length(), -1);
		changed();
	}

	public void insert(char c) {
		insert(String.valueOf(c));
	}

	/** Replaces the selection (or inserts at the caret) with styled text. */
	public void insert(Paragraph p) {
		int start = Math.max(0, getSelectionStart()), end = Math.max(start, getSelectionEnd());
		paragraph.delete(start, end);
		paragraph.insert(start, p);
		setSelection(start + p.length(), -1);
		changed();
	}

	/** Inserts s at index, in the style of the character before it. */
	public void insert(int index, String s) {
		// The selection is not moved, so a caret after index stays at its old number.
		paragraph.insert(index, s, null);
		changed();
	}

	public void append(String s) {
		insert(getTextLength(), s);
	}

	/** Appends the styled text of another box. */
	public void appendContents(StyledTextBox t) {
		paragraph.append(t.paragraph);
		changed();
	}

	/** Deletes the selection, or the character before the caret. */
	public boolean delete() {
		// A negative start means there is no caret, and nothing is deleted.
		int start = getSelectionStart(), end = getSelectionEnd();
		if (start < 0)
			return false;
		if (end > start) {
			delete(start, end);
			setSelection(start, -1);
			return true;
		}
		// Backspace at the start of the text does nothing and returns false.
		if (start == 0)
			return false;
		delete(start - 1, start);
		setSelection(start - 1, -1);
		return true;
	}

	public void delete(int start, int end) {
		paragraph.delete(start, end);
		changed();
	}

	public boolean hasSelection() {
		return getSelectionStart() >= 0 && getSelectionEnd() > getSelectionStart();
	}

	public boolean isAllSelected() {
		return getTextLength() > 0 && getSelectionStart() == 0 && getSelectionEnd() == getTextLength();
	}

	public void selectAll() {
		setSelection(0, getTextLength());
	}

	/* ---------------- styles ---------------- */

	/** The style at the selection start (or at the start of the text). */
	public AttributeSet getAttributes() {
		return getAttributes(Math.max(0, getSelectionStart()));
	}

	public AttributeSet getAttributes(int index) {
		return paragraph.getAttributes(index);
	}

	/** Gives the characters start to end exactly the attributes a. */
	public void setAttributes(int start, int end, AttributeSet a) {
		// This replaces the characters' attributes. The other setAttributes merges into them
		// instead.
		paragraph.setAttributes(a, start, end);
		changed();
	}

	/**
	 * Changes the style of the characters start to end; null arguments (and a font size of 0 or
	 * less) leave that part of the style as it is.
	 * @param transform applied to the foreground paint when BasicElement.TRANSFORM_FILLS is on.
	 * @param misspellings the value for BasicElement.Misspelling.
	 */
	public void setAttributes(int start, int end, Paint background, Paint foreground, String fontFamily, float fontSize,
			Boolean bold, Boolean italic, Boolean subscript, Boolean superscript, Boolean strikeThrough,
			Boolean underline, AffineTransform transform, Hyperlink link, Object misspellings) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		if (background != null)
			a.addAttribute(StyleConstants.Background, background);
		if (foreground != null) {
			// Only the foreground paint is transformed, and only when TRANSFORM_FILLS is on.
			if (transform != null && BasicElement.TRANSFORM_FILLS)
				foreground = MiscAWT.transform(foreground, transform);
			a.addAttribute(BasicElement.Foreground, foreground);
		}
		if (fontFamily != null)
			a.addAttribute(BasicElement.FontFamily, fontFamily);
		// A size of 0 or less leaves sizes alone. setColor passes -1 for this reason.
		if (fontSize > 0)
			a.addAttribute(BasicElement.FontSize, Float.valueOf(fontSize));
		if (bold != null)
			a.addAttribute(BasicElement.Bold, bold);
		if (italic != null)
			a.addAttribute(BasicElement.Italic, italic);
		if (subscript != null)
			a.addAttribute(BasicElement.Subscript, subscript);
		if (superscript != null)
			a.addAttribute(BasicElement.Superscript, superscript);
		if (strikeThrough != null)
			a.addAttribute(BasicElement.StrikeThrough, strikeThrough);
		if (underline != null)
			a.addAttribute(BasicElement.Underline, underline);
		if (link != null)
			a.addAttribute(BasicElement.Hyperlink, link);
		if (misspellings != null)
			a.addAttribute(BasicElement.Misspelling, misspellings);
		paragraph.addAttributes(a, start, end);
		changed();
	}

	/** Gives all the text one color. */
	public void setColor(Color c) {
		setAttributes(0, getTextLength(), null, c, null, -1, null, null, null, null, null, null, null, null, null);
	}

	public void setFontSize(float size) {
		setAttributes(0, getTextLength(), null, null, null, size, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Whether the attribute is set on the characters i1 to i2: on every one of them if consistently,
	 * or else on any of them.
	 */
	public boolean isAttributeDefined(int i1, int i2, Object attribute, boolean consistently) {
		// An empty or reversed range asks about the single character at i1.
		if (i2 <= i1)
			return paragraph.getAttributes(i1).isDefined(attribute);
		// The range is clipped to the text. If no characters remain, the answer is consistently:
		// vacuously true for "all", false for "any".
		for (int i = i1; i < Math.min(i2, getTextLength()); i++) {
			boolean d = paragraph.getAttributes(i).isDefined(attribute);
			if (consistently && !d)
				return false;
			if (!consistently && d)
				return true;
		}
		return consistently;
	}

	/** Whether some text is filled with a paint other than a plain color. */
	public boolean hasFancyFills() {
		for (int i = 0; i < getTextLength(); i++) {
			Object p = paragraph.getAttributes(i).getAttribute(BasicElement.Foreground);
			if (p != null && !(p instanceof Color))
				return true;
		}
		return false;
	}

	/** Whether every font is one a web browser is sure to have. */
	public boolean isWebSafe() {
		for (int i = 0; i < getTextLength(); i++) {
			// Each character is checked, so the cost grows with the text length.
			if (WebSafeFont.getWebSafeFont(getFont(i).getFamily()) == null)
				return false;
		}
		return true;
	}

	/** Replaces fonts a web browser may lack with Arial. */
	public void makeWebSafe() {
		for (int i = 0; i < getTextLength(); i++) {
			String family = getFont(i).getFamily();
			if (WebSafeFont.getWebSafeFont(family) == null) {
				SimpleAttributeSet a = new SimpleAttributeSet();
				// Only the family changes. Size, weight and the other styles stay.
				a.addAttribute(BasicElement.FontFamily, WebSafeFont.ARIAL.getFontName());
				paragraph.addAttributes(a, i, i + 1);
			}
		}
		changed();
	}

	/** Replaces each link that is a key of the table with its value. */
	public void replaceLinks(Hashtable t) {
		for (int i = 0; i < getTextLength(); i++) {
			Object link = paragraph.getAttributes(i).getAttribute(BasicElement.Hyperlink);
			// Keys are matched by equals/hashCode. The new value is stored as it is, with no type
			// check.
			if (link != null && t.containsKey(link)) {
				SimpleAttributeSet a = new SimpleAttributeSet();
				a.addAttribute(BasicElement.Hyperlink, t.get(link));
				paragraph.addAttributes(a, i, i + 1);
			}
		}
		changed();
	}

	/** Every different link in the text, in order. */
	public Hyperlink[] getLinks() {
		ArrayList<Hyperlink> list = new ArrayList<Hyperlink>();
		for (int i = 0; i < getTextLength(); i++) {
			Object link = paragraph.getAttributes(i).getAttribute(BasicElement.Hyperlink);
			// Order is by first appearance. Duplicates are found with equals.
			if (link instanceof Hyperlink && !list.contains(link))
				list.add((Hyperlink) link);
		}
		return list.toArray(new Hyperlink[list.size()]);
	}

	/** The link on the character at the point, or null. */
	public Hyperlink getLink(Point2D p) {
		LayoutHitInfo hit = getLayoutHit(p);
		// A hit outside the characters, such as past the end of the text, has no link.
		if (hit == null || hit.index < 0 || hit.index >= getTextLength())
			return null;
		Object link = paragraph.getAttributes(hit.index).getAttribute(BasicElement.Hyperlink);
		return link instanceof Hyperlink ? (Hyperlink) link : null;
	}

	/**
	 * Makes the text drawable by SVG: paints that are not plain colors become their main color
	 * until restoreFromSVG(). The bounds are those the text box is drawn in.
	 */
	public void prepForSVG(Rectangle2D bounds) {
		// Pair each call with restoreFromSVG. A second call before it replaces the saved copy with
		// the already flattened text.
		preSVGParagraph = (Paragraph) paragraph.clone();
		for (int i = 0; i < getTextLength(); i++) {
			Object p = paragraph.getAttributes(i).getAttribute(BasicElement.Foreground);
			if (p != null && !(p instanceof Color)) {
				// Gradients become their first color. Any other paint that is not a Color becomes
				// black.
				Color c = Color.black;
				if (p instanceof AbstractGradientPaint)
					c = ((AbstractGradientPaint) p).getColors()[0];
				else if (p instanceof java.awt.GradientPaint)
					c = ((java.awt.GradientPaint) p).getColor1();
				SimpleAttributeSet a = new SimpleAttributeSet();
				a.addAttribute(BasicElement.Foreground, c);
				paragraph.addAttributes(a, i, i + 1);
			}
		}
		// restoreFromSVG does not undo this bounds change.
		setBounds(bounds);
		clearCache();
	}

	public void restoreFromSVG() {
		if (preSVGParagraph != null) {
			// Only the text is restored, so the spelling is not checked again.
			paragraph = preSVGParagraph;
			preSVGParagraph = null;
			clearCache();
		}
	}

	/** Multiplies every font size by the factor, keeping sizes within min and max. */
	public void scaleText(double scaleFactor, double minFontSize, double maxFontSize) {
		paragraph.scaleFonts((float) scaleFactor, (float) minFontSize, (float) maxFontSize);
		changed();
	}

	/**
	 * Scales the fonts (within min and max) so the text fills the height of the new bounds, and
	 * moves the box there.
	 */
	public void scaleText(Rectangle2D newBounds, double minFontSize, double maxFontSize) {
		// The bounds are set even when nothing is scaled.
		setBounds(newBounds);
		Paragraph original = (Paragraph) paragraph.clone();
		FontRenderContext frc = getFontRenderContext();
		float target = (float) newBounds.getHeight();
		float current = getHeight(frc, (float) newBounds.getWidth());
		if (current <= 0 || target <= 0)
			return;
		// This is a binary search for the scale factor. hi is at least 1 and 4 times the height
		// ratio: for a target of 100 and a current height of 50, hi is 8. Twenty halvings narrow
		// it to hi/2^20. lo is the largest tried factor whose height fits.
		float lo = 0, hi = Math.max(1, 4 * target / current);
		for (int a = 0; a < 20; a++) {
			float mid = (lo + hi) / 2;
			// Each try starts from the original text, so scalings never compound.
			paragraph.assign(original);
			paragraph.scaleFonts(mid, (float) minFontSize, (float) maxFontSize);
			// Without clearing, getHeight would measure the cached layouts of the previous try.
			clearCache();
			if (getHeight(frc, (float) newBounds.getWidth()) <= target)
				lo = mid;
			else
				hi = mid;
		}
		paragraph.assign(original);
		// If no tried factor fits, lo stays 0 and sizes fall to the minimum.
		paragraph.scaleFonts(lo, (float) minFontSize, (float) maxFontSize);
		changed();
	}

	/* ---------------- spelling ---------------- */

	public void setSpellCheckEnabled(boolean b) {
		spellCheckEnabled = b;
		// Checking again when turned off clears the existing marks.
		checkSpelling(false);
	}

	public boolean isSpellCheckEnabled() {
		return spellCheckEnabled;
	}

	/** Whether changes of the text check the spelling again (off while a batch of edits runs). */
	public void shouldRunSpellcheck(boolean b) {
		runSpellcheck = b;
	}

	/** Whether changes merge neighbouring runs of equal style (off while a batch of edits runs). */
	public void shouldCollapseRuns(boolean b) {
		collapseRuns = b;
		// Merging runs at once when this is turned back on catches up on the edits made while it
		// was off. Turning runSpellcheck back on does not check again; call checkSpelling.
		if (b)
			paragraph.collapseDataStructure();
	}

	/**
	 * Marks misspelled words: BasicElement.Misspelling holds the suggestions and
	 * MisspellingStart/MisspellingEnd the word's range (the marks are cleared when spell checking
	 * is off).
	 * @param skipWordAtCaret whether the word being typed at the caret is left unmarked.
	 */
	public void checkSpelling(boolean skipWordAtCaret) {
		String s = getText();
		boolean active = spellCheckEnabled && SpellCheck.INLINE_SPELLCHECK_ALLOWED && SpellCheck.isActive();
		// All marks are removed first, so words fixed since the last check lose theirs.
		paragraph.removeAttribute(BasicElement.Misspelling, 0, s.length());
		paragraph.removeAttribute(BasicElement.MisspellingStart, 0, s.length());
		paragraph.removeAttribute(BasicElement.MisspellingEnd, 0, s.length());
		if (active) {
			int caret = getSelectionStart();
			String prev = null;
			int i = 0;
			while (i < s.length()) {
				// A word starts with a letter and continues through letters and apostrophes, so
				// "don't" is one word.
				if (!Character.isLetter(s.charAt(i))) {
					i++;
					continue;
				}
				int j = i;
				while (j < s.length() && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '\''))
					j++;
				String word = s.substring(i, j);
				// A caret at either edge of the word counts as being in it.
				boolean atCaret = skipWordAtCaret && caret >= i && caret <= j;
				String[] suggestions = atCaret ? null : SimpleSpellCheck.checkSpelling(word, prev);
				// The previous word is passed as context, even when it was skipped.
				prev = word;
				if (suggestions != null) {
					SimpleAttributeSet a = new SimpleAttributeSet();
					a.addAttribute(BasicElement.Misspelling, suggestions);
					// Every character of the word stores the word's range, so a hit on any of them
					// finds the whole word.
					a.addAttribute(BasicElement.MisspellingStart, Integer.valueOf(i));
					a.addAttribute(BasicElement.MisspellingEnd, Integer.valueOf(j));
					paragraph.addAttributes(a, i, j);
				}
				i = j;
			}
		}
		clearCache();
	}

	/* ---------------- layout ---------------- */

	/** The horizontal alignment, as StyleConstants.ALIGN_ value. */
	public int getAlignment() {
		return alignment;
	}

	/** Sets the horizontal alignment; returns whether it changed. */
	public boolean setAlignment(int a) {
		boolean changed = alignment != a;
		alignment = a;
		// Justified text is laid out from the left, with justification 1.
		if (a == ALIGN_CENTER)
			horizontalAlignment = .5f;
		else if (a == ALIGN_RIGHT)
			horizontalAlignment = 1;
		else
			horizontalAlignment = 0;
		setJustification(a == ALIGN_JUSTIFIED ? 1 : 0);
		clearCache();
		return changed;
	}

	/** Sets the horizontal (ALIGN_) and vertical (VALIGN_) alignment. */
	public void setAlignment(int horizontal, int vertical) {
		setAlignment(horizontal);
		// Any value other than VALIGN_MIDDLE or VALIGN_BOTTOM means top.
		verticalAlignment = vertical == VALIGN_MIDDLE ? .5f : vertical == VALIGN_BOTTOM ? 1 : 0;
	}

	/** 0 for left, .5 for centered, 1 for right. */
	public void setHorizontalAlignment(float f) {
		horizontalAlignment = f;
		// Fractions below .25 count as left and above .75 as right. Anything between is centered:
		// .3 gives ALIGN_CENTER. Justification is left as it is.
		alignment = f < .25f ? ALIGN_LEFT : f > .75f ? ALIGN_RIGHT : ALIGN_CENTER;
		clearCache();
	}

	/** 0 for top, .5 for the middle, 1 for the bottom. */
	public void setVerticalAlignment(float f) {
		verticalAlignment = f;
	}

	public void setVerticalJustification(float f) {
		verticalJustification = f;
	}

	/** Draws the text this many times larger. */
	public void setScale(float f) {
		scale = f;
		clearCache();
	}

	public LayoutHitInfo getLayoutHit(Point2D p) {
		return getLayoutHit(p, horizontalAlignment, verticalAlignment, verticalJustification);
	}

	/**
	 * Draws the text in its bounds.
	 * @param drawCursor whether the caret is drawn (when editing).
	 * @param includeSelection whether the selection is highlighted.
	 */
	public Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection) {
		return draw(g, getAttributedString(), horizontalAlignment, verticalJustification, verticalAlignment, drawCursor,
				-1, includeSelection ? INCLUDE_SELECTION : HIDE_SELECTION);
	}

	public Shape getCaretShape(int caretPosition) {
		TextLine[] layouts = getLayouts(IGNORE_SELECTION);
		// An empty box uses defaultCursorSize. Otherwise the caret takes the scaled size of the
		// character before it, or of character 0 at the start.
		float fontHeight = getTextLength() == 0 ? defaultCursorSize
				: getFont(Math.max(0, caretPosition - 1)).getSize2D() * scale;
		return getCaretShape(layouts, (float) insetBounds.getX(), (float) insetBounds.getY(),
				(float) insetBounds.getWidth(), (float) insetBounds.getHeight(), horizontalAlignment,
				verticalJustification, verticalAlignment, caretPosition, getAttributedString(), fontHeight);
	}

	public Shape getCaretShape() {
		return getCaretShape(Math.max(0, getSelectionStart()));
	}

	/** Where each row is drawn, for the current bounds. */
	public float[][] getLayoutPositions() {
		return getLayoutPositions(getLayouts(IGNORE_SELECTION), insetBounds, horizontalAlignment, verticalAlignment,
				verticalJustification, null);
	}

	/**
	 * Moves the text's paints that are not plain colors, so they follow the text when it moves
	 * (when BasicElement.TRANSFORM_FILLS is on). The bounds are not changed.
	 */
	public void translate(double dx, double dy) {
		if (!BasicElement.TRANSFORM_FILLS)
			return;
		int i = 0, n = getTextLength();
		while (i < n) {
			AttributeSet a = paragraph.getAttributes(i);
			int j = i + 1;
			// Characters are grouped by identical attribute set, so each run's paint is translated
			// once for the whole run.
			while (j < n && paragraph.getAttributes(j) == a)
				j++;
			Object p = a.getAttribute(BasicElement.Foreground);
			if (p instanceof Paint && !(p instanceof Color)) {
				SimpleAttributeSet moved = new SimpleAttributeSet();
				moved.addAttribute(BasicElement.Foreground, MiscAWT.translate((Paint) p, dx, dy));
				paragraph.addAttributes(moved, i, j);
			}
			i = j;
		}
		clearCache();
	}

	/** The width the text needs without wrapping (insets included). */
	public float getWidth(FontRenderContext frc) {
		if (getTextLength() == 0)
			return textInsets.left + textInsets.right;
		// The wrap width is effectively unlimited, so no row wraps.
		return getWidth(getLayouts(frc, getAttributedString(), Float.MAX_VALUE / 4, Integer.MAX_VALUE, Float.MAX_VALUE,
				IGNORE_SELECTION));
	}

	/** The width the text needs, but no more than maxWidth. */
	public float getWidth(FontRenderContext frc, float maxWidth) {
		return Math.min(maxWidth, getWidth(frc));
	}

	public float getWidth(Graphics2D g) {
		return getWidth(g.getFontRenderContext());
	}

	/** The height the text needs when wrapped to the given width (insets included). */
	public float getHeight(FontRenderContext frc, float width) {
		if (getTextLength() == 0)
			return textInsets.top + textInsets.bottom;
		float w = width - textInsets.left - textInsets.right;
		// The wrap width stays at least 1 when the insets are wider than the box.
		return getHeight(getLayouts(frc, getAttributedString(), Math.max(1, w), Integer.MAX_VALUE, Float.MAX_VALUE,
				IGNORE_SELECTION));
	}

	public float getHeight(Graphics2D g, float width) {
		return getHeight(g.getFontRenderContext(), width);
	}

	/** The height the text needs at the current width. */
	public float getHeight(Graphics2D g) {
		return getHeight(g.getFontRenderContext(), (float) getBounds().getWidth());
	}

	public Object clone() {
		// The copy is always a plain StyledTextBox, even for subclasses. The hovered link, the SVG
		// copy, the caret size, link highlighting and the batch switches are not copied.
		StyledTextBox t = new StyledTextBox();
		t.assign(this);
		return t;
	}

	/** Makes this a copy of t (text, styles, alignment, bounds and settings). */
	public void assign(StyledTextBox t) {
		paragraph = (Paragraph) t.paragraph.clone();
		alignment = t.alignment;
		horizontalAlignment = t.horizontalAlignment;
		verticalAlignment = t.verticalAlignment;
		verticalJustification = t.verticalJustification;
		scale = t.scale;
		spellCheckEnabled = t.spellCheckEnabled;
		setJustification(t.getJustification());
		setInsets(t.getInsets());
		setBounds(t.getBounds());
		clearCache();
	}

	/**
	 * Writes the text, its styles and this box's settings; the box's bounds, insets and
	 * justification are kept by TextBox, so they are written here too. Layouts are made again
	 * when needed.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The values are written in the order readObject reads them back.
		out.defaultWriteObject();
		out.writeObject(getBounds());
		out.writeObject(getInsets());
		out.writeFloat(getJustification());
		out.writeBoolean(isDeleteTextWhenEditingBegins());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		setBounds((Rectangle2D) in.readObject());
		setInsets((Insets) in.readObject());
		setJustification(in.readFloat());
		setDeleteTextWhenEditingBegins(in.readBoolean());
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof StyledTextBox) || !super.equals(obj))
			return false;
		StyledTextBox t = (StyledTextBox) obj;
		// Only the text, the horizontal alignment and the vertical alignment are compared here.
		// hashCode uses only the paragraph, so equal boxes hash alike.
		return t.paragraph.equals(paragraph) && t.alignment == alignment && t.verticalAlignment == verticalAlignment;
	}

	public int hashCode() {
		return paragraph.hashCode();
	}

	public String toString() {
		return "StyledTextBox[\"" + getText() + "\"]";
	}
}
