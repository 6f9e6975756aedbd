/*
 * Bubble that passes every text-formatting and fill call on to one text-bearing child, looked up
 * again on each call by getHasText. The lookup scans children from index 1, so child 0 is never
 * chosen. A VisualScrollPane child is unwrapped to its first child before the check. If no HasText
 * child is found, every delegating method fails with the NullPointerException thrown by the
 * lookup.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.text.HasText;

import java.awt.Font;
import java.awt.Paint;

import javax.swing.text.AttributeSet;

public class VisualTextBubble extends VisualBubble implements HasText, HasMultipleFills {
	
	private static final long serialVersionUID = 1L;

	protected VisualTextBubble(VisualMember contents) {
		super(contents);
	}
	
	/**
	 * The array form accepts at most one member; with more, it prints each member's class to
	 * standard error and then throws.
	 */
	protected VisualTextBubble(VisualMember[] contents) {
		super(contents);
		if(contents.length > 1) {
			for(int a = 0; a<contents.length; a++) {
				System.err.println("contents["+a+"].getClass() = "+contents[a].getClass());
			}
			throw new IllegalArgumentException("this group should only contain 1 member");
		}
	}
	
	private HasText getHasText() {
		// Returns the first match in child order, so when several children carry text only the
		// lowest-index one is used.
		for(int a = 1; a<getChildCount(); a++) {
			VisualMember member = (VisualMember)getChildAt(a); 
			if(member instanceof com.t4l.visual.VisualScrollPane) {
				member = (VisualMember)((VisualScrollPane)member).getChildAt(0);
			}
			 
			if(member instanceof HasText)
				return (HasText)member;
		}
		// With no text-bearing child the lookup throws instead of returning null, so callers never
		// receive a null HasText.
		throw new NullPointerException();
	}

	@Override
	public int getAlignment() {
		return getHasText().getAlignment();
	}

	@Override
	public AttributeSet getAttributes() {
		return getHasText().getAttributes();
	}

	@Override
	public Font getFont() {
		return getHasText().getFont();
	}

	@Override
	public boolean isFontStrikeThrough() {
		return getHasText().isFontStrikeThrough();
	}

	@Override
	public boolean isFontSubscript() {
		return getHasText().isFontSubscript();
	}

	@Override
	public boolean isFontSuperscript() {
		return getHasText().isFontSuperscript();
	}

	@Override
	public boolean isFontUnderline() {
		return getHasText().isFontUnderline();
	}

	@Override
	public void setAlignment(int a) {
		getHasText().setAlignment(a);
	}

	@Override
	public void setAttributes(AttributeSet as) {
		getHasText().setAttributes(as);
	}

	@Override
	public void setFont(Font f) {
		getHasText().setFont(f);
	}

	@Override
	public void setFontBold(boolean b) {
		getHasText().setFontBold(b);
	}

	@Override
	public void setFontItalic(boolean b) {
		getHasText().setFontItalic(b);
	}

	@Override
	public void setFontName(String s) {
		getHasText().setFontName(s);
	}

	@Override
	public void setFontSize(float size) {
		getHasText().setFontSize(size);
	}

	@Override
	public void setFontStrikeThrough(boolean b) {
		getHasText().setFontStrikeThrough(b);
	}

	@Override
	public void setFontSubscript(boolean b) {
		getHasText().setFontSubscript(b);
	}

	@Override
	public void setFontSuperscript(boolean b) {
		getHasText().setFontSuperscript(b);
	}

	@Override
	public void setFontUnderline(boolean b) {
		getHasText().setFontUnderline(b);
	}

	@Override
	public Paint getFill() {
		// The text child must also be Fillable, otherwise the cast throws ClassCastException.
		return ((Fillable)getHasText()).getFill();
	}

	@Override
	public void setFill(Paint p) {
		((Fillable)getHasText()).setFill(p);
	}
}
