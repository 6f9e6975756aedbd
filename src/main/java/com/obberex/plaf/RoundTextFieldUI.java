/*
 * Paints a text field as a pill-shaped outline, filled in its background color, with text drawn on
 * top.
 */
package com.obberex.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * A text field with fully rounded ends, like a search field.
 */
public class RoundTextFieldUI extends BasicTextFieldUI {
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// Not opaque, so the parent shows through outside the rounded shape.
		c.setOpaque(false);
		// The 10-pixel side margins keep text clear of the rounded ends.
		c.setBorder(new EmptyBorder(3, 10, 3, 10));
	}

	@Override
	protected void paintSafely(Graphics g0) {
		JTextComponent c = getComponent();
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// One pixel is taken off so the outline stroke stays inside the component's bounds.
		int w = c.getWidth() - 1, h = c.getHeight() - 1;
		g.setColor(c.isEnabled() ? c.getBackground() : new Color(0xeeeeee));
		// An arc equal to the height makes each end a full semicircle.
		g.fillRoundRect(0, 0, w, h, h, h);
		g.setColor(c.hasFocus() ? new Color(0x5a8bd6) : new Color(0x9a9a9a));
		g.drawRoundRect(0, 0, w, h, h, h);
		g.dispose();
		// The text is painted after the shape, using the original graphics.
		super.paintSafely(g0);
	}

	@Override
	protected void paintBackground(Graphics g) {
		// the rounded background is painted in paintSafely
	}
}
