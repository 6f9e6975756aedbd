/*
 * Pairs an AttributedString with the TextLayout built from it, so callers can reach the styled
 * source text as well as its measurements. The metric, caret, hit-testing and drawing calls all
 * pass straight to that layout.
 */
package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.text.AttributedString;

/** A TextLayout that also keeps the attributed text it was made from. */
public class DetailedTextLayout {
	protected final AttributedString string;

	protected final TextLayout layout;

	public DetailedTextLayout(AttributedString string, FontRenderContext frc) {
		// The layout is built once, from the string's iterator, with frc deciding how glyphs are
		// measured.
		this(string, new TextLayout(string.getIterator(), frc));
	}

	/**
	 * Lets getJustifiedLayout pair the source string with a layout it has already made, so the
	 * text is not laid out again from the string.
	 */
	protected DetailedTextLayout(AttributedString string, TextLayout layout) {
		this.string = string;
		this.layout = layout;
	}

	public AttributedString getAttributedString() {
		return string;
	}

	public TextLayout getTextLayout() {
		return layout;
	}

	public float getAscent() {
		return layout.getAscent();
	}

	public float getDescent() {
		return layout.getDescent();
	}

	public float getLeading() {
		return layout.getLeading();
	}

	public float getAdvance() {
		return layout.getAdvance();
	}

	public float getVisibleAdvance() {
		return layout.getVisibleAdvance();
	}

	public int getCharacterCount() {
		return layout.getCharacterCount();
	}

	public boolean isLeftToRight() {
		return layout.isLeftToRight();
	}

	public boolean isVertical() {
		return layout.isVertical();
	}

	public Shape[] getCaretShapes(int offset) {
		return layout.getCaretShapes(offset);
	}

	public float[] getCaretInfo(TextHitInfo hit) {
		return layout.getCaretInfo(hit);
	}

	public TextHitInfo hitTestChar(float x, float y) {
		return layout.hitTestChar(x, y);
	}

	public void draw(Graphics2D g, float x, float y) {
		layout.draw(g, x, y);
	}

	/** This layout stretched to the given width. */
	public DetailedTextLayout getJustifiedLayout(float width) {
		// The copy keeps the same AttributedString as this object, so the source text stays
		// reachable from the justified layout. This object is left unchanged.
		return new DetailedTextLayout(string, layout.getJustifiedLayout(width));
	}
}
