package com.t4l.text;

import java.text.AttributedString;

/** An object whose text can be read as an AttributedString. */
public interface HasAttributedString {
	/**
	 * Paragraph builds a new string on each call, with TextAttribute font keys.
	 */
	public AttributedString getAttributedString();
}
