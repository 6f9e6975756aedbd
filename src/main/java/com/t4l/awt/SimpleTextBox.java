package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/** A StyledTextBox for plain messages: one font and one color for all its text. */
public class SimpleTextBox extends StyledTextBox {
	/**
	 * Field initializers run only after the superclass constructors. Until then fontName is null,
	 * which applyStyle checks for.
	 */
	protected String fontName = FontUtilities.defaultFont().getFamily();

	protected float fontSize = 12;

	protected boolean bold, italic;

	protected Color color = Color.black;

	/** When not null, the text is drawn in this paint instead of the color. */
	public Paint foregroundPaint;

	/** When not null, the box is filled with this paint behind the text. */
	public Paint backgroundPaint;

	private Paint appliedForeground;

	/** The text in the default dialog font. */
	public SimpleTextBox(String text) {
		// The Font constructor takes an integer size, so the dialog font size is rounded.
		this(new Font("Dialog", Font.PLAIN, Math.round(MiscAWT.getDialogFontSize())), text, Color.black, true);
	}

	public SimpleTextBox(Font font, String text, Color color, boolean antialias) {
		this(font.getFamily(), font.getSize2D(), text, color, antialias);
		// this(...) has already applied the style without bold and italic, so it is applied again
		// once they are set.
		bold = font.isBold();
		italic = font.isItalic();
		applyStyle();
	}

	/** @param fontName a family name, or "Default" for the default font. */
	public SimpleTextBox(String fontName, float size, String text, Color color, boolean antialias) {
		this.fontName = FontUtilities.translateFontName(fontName);
		this.fontSize = size;
		this.color = color;
		setAntialias(antialias);
		setSpellCheckEnabled(false);
		setText(text);
	}

	/** Replaces the text; it gets this box's font and color. */
	public void setText(String s) {
		super.setText(s);
		applyStyle();
	}

	public void setColor(Color c) {
		color = c;
		applyStyle();
	}

	/** Draws the background paint (if any), then the text. */
	public Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection) {
		Paint fg = foregroundPaint != null ? foregroundPaint : color;
		// foregroundPaint is a public field that can change without a setter. The style is applied
		// again whenever the paint to draw differs, by identity, from the one last applied.
		if (fg != appliedForeground)
			applyStyle();
		if (backgroundPaint != null) {
			Paint old = g.getPaint();
			g.setPaint(backgroundPaint);
			g.fill(getBounds());
			g.setPaint(old);
		}
		return super.draw(g, drawCursor, includeSelection);
	}

	private void applyStyle() {
		if (fontName == null)
			return; // still in the superclass constructor
		appliedForeground = foregroundPaint != null ? foregroundPaint : color;
		// The range covers at least one character, even when the text is empty.
		setAttributes(0, Math.max(1, getTextLength()), null, appliedForeground, fontName, fontSize, Boolean.valueOf(bold),
				Boolean.valueOf(italic), null, null, null, null, null, null, null);
	}
}
