package com.t4l.text;

import java.awt.Font;

import javax.swing.text.AttributeSet;

/** An object whose text style (font, decorations, alignment) can be read and changed as a whole. */
public interface HasText {
	public Font getFont();

	public void setFont(Font f);

	public void setFontName(String name);

	public void setFontSize(float size);

	public void setFontBold(boolean b);

	public void setFontItalic(boolean b);

	public void setFontUnderline(boolean b);

	public void setFontStrikeThrough(boolean b);

	public void setFontSubscript(boolean b);

	public void setFontSuperscript(boolean b);

	public boolean isFontUnderline();

	public boolean isFontStrikeThrough();

	public boolean isFontSubscript();

	public boolean isFontSuperscript();

	/** The horizontal alignment, as a StyleConstants.ALIGN_ value. */
	public int getAlignment();

	/**
	 * a is a StyleConstants.ALIGN_ value, as getAlignment returns.
	 */
	public void setAlignment(int a);

	public AttributeSet getAttributes();

	/**
	 * Replaces the style of the whole text with as.
	 */
	public void setAttributes(AttributeSet as);
}
