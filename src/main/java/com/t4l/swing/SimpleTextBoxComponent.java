/*
 * Shows word-wrapped text from a SimpleTextBox. resize measures the text on a scratch image's
 * graphics and sets both the preferred and minimum size to the text's width capped at maxWidth,
 * the height of the text wrapped at that width, and the border insets. setText and setBorder
 * re-measure; setAlignment only repaints. Painting lays the box out at the component's actual
 * width.
 */
package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Shows a SimpleTextBox (word-wrapped text) as a component no wider than a maximum width.
 */
public class SimpleTextBoxComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	final SimpleTextBox textBox;
	final float maxWidth;

	public SimpleTextBoxComponent(SimpleTextBox textBox, float maxWidth) {
		this.textBox = textBox;
		this.maxWidth = maxWidth;
		setOpaque(false);
		resize();
	}

	public SimpleTextBoxComponent(String text) {
		// Uses the look and feel's label font and foreground, with a maximum width of 200.
		this(new SimpleTextBox(UIManager.getFont("Label.font"), text, UIManager.getColor("Label.foreground"), true), 200);
	}

	public SimpleTextBox getSimpleTextBox() {
		return textBox;
	}

	public void setText(String s) {
		textBox.setText(s);
		resize();
		repaint();
	}

	/** Sets the horizontal alignment of the text, as SimpleTextBox.setAlignment takes it. */
	public void setAlignment(int alignment) {
		textBox.setAlignment(alignment);
		repaint();
	}

	@Override
	public void setBorder(Border b) {
		super.setBorder(b);
		resize();
	}

	/** Sets the preferred size from the text wrapped to the maximum width. */
	void resize() {
		// A 1x1 image supplies a graphics context for measuring before the component is ever
		// shown. Text antialiasing is set to match paintComponent.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Insets i = getInsets();
		// Text 350 wide with maxWidth 200 gives width 200 and a height wrapped at 200; a 5-pixel
		// empty border then makes the preferred width 210.
		int width = (int) Math.ceil(Math.min(maxWidth, textBox.getWidth(g)));
		int height = (int) Math.ceil(textBox.getHeight(g, width));
		g.dispose();
		Dimension d = new Dimension(width + i.left + i.right, height + i.top + i.bottom);
		setPreferredSize(d);
		// Setting the minimum to the preferred size keeps layouts from squeezing the text below
		// its measured size.
		setMinimumSize(d);
		revalidate();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Insets i = getInsets();
		int w = getWidth() - i.left - i.right;
		// Wraps at the width the layout actually gave, less insets, which can be wider than the
		// measured preferred width.
		textBox.setBounds(i.left, i.top, w, textBox.getHeight(g, w));
		textBox.draw(g, false, false);
		g.dispose();
	}
}
