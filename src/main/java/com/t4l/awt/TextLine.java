package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;

/**
 * One row of laid-out text: the content, optionally preceded by a prefix such as a bullet. Caret
 * offsets and hits refer to the characters of the content only; positions include the prefix's
 * width.
 */
public class TextLine {
	protected final DetailedTextLayout prefix;

	protected final DetailedTextLayout content;

	public TextLine(DetailedTextLayout content) {
		this(null, content);
	}

	public TextLine(DetailedTextLayout prefix, DetailedTextLayout content) {
		this.prefix = prefix;
		this.content = content;
	}

	/** The prefix layout, or null. */
	public DetailedTextLayout getPrefix() {
		return prefix;
	}

	public DetailedTextLayout getContent() {
		return content;
	}

	/** The horizontal space the prefix takes before the content. */
	public float getPrefixAdvance() {
		return prefix == null ? 0 : prefix.getAdvance();
	}

	public float getAscent() {
		// Prefix and content are drawn on the same baseline, so the row is as tall as the taller
		// of the two. Descent and leading follow the same rule.
		return prefix == null ? content.getAscent() : Math.max(prefix.getAscent(), content.getAscent());
	}

	public float getDescent() {
		return prefix == null ? content.getDescent() : Math.max(prefix.getDescent(), content.getDescent());
	}

	public float getLeading() {
		return prefix == null ? content.getLeading() : Math.max(prefix.getLeading(), content.getLeading());
	}

	public float getAdvance() {
		return getPrefixAdvance() + content.getAdvance();
	}

	public float getVisibleAdvance() {
		return getPrefixAdvance() + content.getVisibleAdvance();
	}

	public int getCharacterCount() {
		return content.getCharacterCount();
	}

	public boolean isLeftToRight() {
		return content.isLeftToRight();
	}

	public boolean isVertical() {
		return content.isVertical();
	}

	/**
	 * Content shapes start at x = 0 and are moved right by the prefix width. With no prefix, the
	 * content's own array is returned. Null entries stay null.
	 */
	public Shape[] getCaretShapes(int offset) {
		Shape[] s = content.getCaretShapes(offset);
		float dx = getPrefixAdvance();
		if (dx == 0)
			return s;
		AffineTransform t = AffineTransform.getTranslateInstance(dx, 0);
		Shape[] s2 = new Shape[s.length];
		for (int a = 0; a < s.length; a++)
			s2[a] = s[a] == null ? null : t.createTransformedShape(s[a]);
		return s2;
	}

	public float[] getCaretInfo(TextHitInfo hit) {
		float[] f = content.getCaretInfo(hit);
		// Shifts the first element of the array the content returned, in place.
		f[0] += getPrefixAdvance();
		return f;
	}

	public TextHitInfo hitTestChar(float x, float y) {
		// A point over the prefix reaches the content with a negative x.
		return content.hitTestChar(x - getPrefixAdvance(), y);
	}

	public void draw(Graphics2D g, float x, float y) {
		if (prefix != null)
			prefix.draw(g, x, y);
		content.draw(g, x + getPrefixAdvance(), y);
	}

	/** This row with its content stretched so the whole row is the given width. */
	public TextLine getJustifiedLayout(float width) {
		// The prefix keeps its width and the content gets the rest. Width 200 with a 12-wide
		// prefix justifies the content to 188.
		return new TextLine(prefix, content.getJustifiedLayout(width - getPrefixAdvance()));
	}
}
