package com.t4l.text.effects;

import com.t4l.awt.TextLine;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;

/** Text measuring helpers for the text effects. */
public class TextEffects {
	/**
	 * No transform, with antialiasing and fractional metrics on.
	 */
	private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, true, true);

	/**
	 * The rows of the text wrapped to the width; line breaks in the text always start a new row.
	 * @param frc the context to measure in, or null for an antialiased one.
	 */
	public static TextLayout[] getLayouts(FontRenderContext frc, AttributedString s, float width) {
		if (frc == null)
			frc = DEFAULT_FRC;
		ArrayList<TextLayout> list = new ArrayList<TextLayout>();
		AttributedCharacterIterator i = s.getIterator();
		int end = i.getEndIndex();
		int start = i.getBeginIndex();
		while (start < end) {
			int lineEnd = start;
			i.setIndex(start);
			// Measures one paragraph: up to the next '\r', '\n' or the end.
			while (lineEnd < end && i.current() != '\n' && i.current() != '\r') {
				lineEnd++;
				i.next();
			}
			if (lineEnd > start) {
				LineBreakMeasurer m = new LineBreakMeasurer(new AttributedString(i, start, lineEnd).getIterator(), frc);
				// The measurer's positions count from the paragraph's start, not from the whole
				// string's.
				while (m.getPosition() < lineEnd - start)
					list.add(m.nextLayout(width));
			} else {
				// An empty line still takes a row. A TextLayout cannot be built from empty text,
				// so a space with the attributes at the break is used.
				list.add(new TextLayout(" ", i.getAttributes(), frc));
			}
			// A "\r\n" pair is one break, so "a\r\nb" gives the rows "a" and "b" with no empty row
			// between them.
			if (lineEnd < end && i.setIndex(lineEnd) == '\r' && i.next() == '\n')
				lineEnd++;
			start = lineEnd + 1;
		}
		return list.toArray(new TextLayout[list.size()]);
	}

	/** The height one row takes: ascent, descent and leading. */
	public static float getLayoutHeight(TextLine line) {
		return line.getAscent() + line.getDescent() + line.getLeading();
	}
}
