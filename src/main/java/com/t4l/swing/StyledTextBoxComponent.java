package com.t4l.swing;

import com.t4l.awt.StyledTextBox;
import com.t4l.html.Hyperlink;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;

/**
 * This is a lightweight wrapper for a <code>StyledTextBox</code> implementation. This class can either be used as an
 * out of the box class, or as a base for other <code>JComponent</code>s. For example, you could use this 
 * to write something like a <code>JButton</code> item whose text can be animated, styled, etc.
 * 
 */
public class StyledTextBoxComponent extends JComponent {
	/**
	 * The text box's render context is used both for measuring in resize and for the paint hints.
	 */
	private FontRenderContext getFRC() {
		return textBox.getFontRenderContext();
	}
	/**
	 * Returns the <code>StyledTextBox</code> wrapped by this class.
	 */
	public StyledTextBox getStyledTextBox() {
		return textBox;
	}
	
	/**
	 * Constructor method. 
	 * @param original		This should be a <code>StyledTextBox</code> implementation that this class will wrap.
	 * @param maxWidth		This is the maximum width this component will be painted. While
	 * 						<code>paintComponent</code> won't actually enforce this, it is used
	 * 						during <code>resize</code> to determine the width of this component
	 * 						as well as the word wrap.
	 */
	public StyledTextBoxComponent(StyledTextBox original, float maxWidth) {
		this.textBox = original;
		this.maxWidth = maxWidth;
		resize();
	}
	/**
	 * Constructor method. Wraps a new, empty <code>StyledTextBox</code> with a maximum width of 200.
	 * @param text		Currently ignored.
	 */
	public StyledTextBoxComponent(String text) {
		this(new StyledTextBox(), 200);
	}
	/**
	 * Constructor method. Wraps a new, empty <code>StyledTextBox</code> with a maximum width of 200.
	 * @param text		Currently ignored.
	 * @param maxWidth	Currently ignored.
	 */
	public StyledTextBoxComponent(String text, float maxWidth) {
		this(new StyledTextBox(), 200);
	}
		
	/**
	 * The size is not recomputed here, so the preferred size still reflects the earlier text.
	 */
	public void setText(final String s) {
		textBox.setText(s);
		repaint();
	}
	public int getTextLength() {
		return textBox.getTextLength();
	}
	/**
	 * Neither repaints nor resizes.
	 */
	public void setAttributes(int startOffset, int endOffset, AttributeSet attributes) {
		textBox.setAttributes(startOffset, endOffset, attributes);
	}
	public void setAttributes(int startOffset, int endOffset, Paint background, Paint foreground, 
			String fontFamily, float fontSize,
			Boolean bold, Boolean italic, Boolean subscript, Boolean superscript, 
			Boolean strikeThrough, Boolean underline, AffineTransform transform, final Hyperlink link,
			Object misspellings) {
		textBox.setAttributes(startOffset, endOffset, background, foreground, fontFamily, fontSize, 
				bold, italic, subscript, superscript, strikeThrough, underline, transform, 
				link, misspellings);
	}
	/**
	 * Calls <code>this(original, 200)</code> 
	 */
	public StyledTextBoxComponent(StyledTextBox original) {
		this(original, 200);
	}
	float maxWidth;
	/**
	 * The border insets feed the preferred size, so the size is recomputed.
	 */
	public void setBorder(Border b) {
		super.setBorder(b);
		resize();
	}
	/**
	 * Resizes the component. This occurs based primarily on the 
	 * <code>StyledTextBox</code>, whose size should be determined
	 * prior to the call of this method. This method is called
	 * on construction and when the border changes.
	 */
	private void resize() {
		//determine the border, if any
		final Border b = getBorder();
		Insets i = new Insets(0,0,0,0);
		if(b!=null) i = b.getBorderInsets(this);
		// Extra padding is 1 top, 2 left, 1 right and 0 bottom. With no border and maxWidth 200,
		// text wraps at 197.
		i.top++;
		i.left+=2;
		i.right++;
		
		//determine the size of the text
		float width, height;
		// Empty text measures 0x0, giving a preferred size of 4x3 when there is no border.
		if(textBox.getTextLength()==0) {
			width = 0;
			height = 0;
		} else {
			width = textBox.getWidth(getFRC(), maxWidth - i.left - i.right);
			height = textBox.getHeight(getFRC(), width);
		}

		// Truncation plus 1 (2 for height) keeps the fractional size covered. For example, a width
		// of 50.4 becomes 51.
		final int w = (int)(width+1);
		final int h = (int)(height+2);
		
		//set the preferred size
		final Dimension d = new Dimension(w+i.left+i.right, h+i.top+i.bottom);
		setPreferredSize(d);
		setMinimumSize(d);
	}
	StyledTextBox textBox;
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		final Graphics2D g2 = (Graphics2D)g;
		final FontRenderContext frc = getFRC();
		// The hints follow the render context so painting matches the measured layout.
		if(frc.isAntiAliased()) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		else g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		if(frc.usesFractionalMetrics()) g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		else g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

		final Border b = getBorder();
		Insets i = new Insets(0,0,0,0);
		if(b!=null) i = b.getBorderInsets(this);
		// Painting pads 1px on every side, unlike the padding used by resize.
		i.left++;
		i.top++;
		i.right++;
		i.bottom++;
		textBox.setBounds(i.left, i.top, getWidth()-i.left-i.right, getHeight()-i.top-i.bottom);
		textBox.draw(g2, false, false);
	}
	
	public AccessibleContext getAccessibleContext() {
		AccessibleContext ac = super.getAccessibleContext();
		if(ac==null) {
			// The context is created lazily when the superclass has none. Its description is
			// refreshed from the current text on every call.
			this.accessibleContext = new AccessibleContext() {
				public int getAccessibleChildrenCount() {
					return 0;
				}
				public AccessibleRole getAccessibleRole() {
					return null;
				}
				public AccessibleStateSet getAccessibleStateSet() {
					return null;
				}
				public Locale getLocale() throws IllegalComponentStateException {
					return Locale.getDefault();
				}
				public int getAccessibleIndexInParent() {
					return 0;
				}
				public Accessible getAccessibleChild(int i) {
					return null;
				}
			};
			ac = this.accessibleContext;
		}
		ac.setAccessibleDescription(textBox.getText());
		return ac;
	}
}
