/*
 * Replaces a button's look with a rounded track and a white knob, drawn at the right when the
 * button is selected, followed by its text. Preferred size and painting both depend on the fixed W
 * and H, so any change to the track size affects both.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Shows a toggle button or check box as an on/off switch followed by its text.
 */
public class SwitchButtonUI extends BasicButtonUI {
	/**
	 * Track width and height in pixels. The height also sets the knob diameter (height minus 4)
	 * and the corner arcs.
	 */
	static final int W = 34, H = 18;

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		AbstractButton b = (AbstractButton) c;
		FontMetrics fm = b.getFontMetrics(b.getFont());
		String text = b.getText();
		// The text needs its own width plus a 6-pixel gap; for example, a 40-pixel label gives a
		// width of 34 + 46 + 2 = 82.
		int tw = text == null || text.length() == 0 ? 0 : fm.stringWidth(text) + 6;
		return new Dimension(W + tw + 2, Math.max(H, fm.getHeight()) + 2);
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int y = (c.getHeight() - H) / 2;
		boolean on = b.isSelected();
		g.setColor(!b.isEnabled() ? new Color(0xd0d0d0) : on ? new Color(0x4c9be8) : new Color(0xbcbcbc));
		g.fillRoundRect(1, y, W, H, H, H);
		g.setColor(Color.white);
		int knob = H - 4;
		// The knob's x is 3 when off and 1 + 34 - 14 - 2 = 19 when on, which leaves 2 pixels on
		// either side inside the track.
		g.fillOval(on ? 1 + W - knob - 2 : 3, y + 2, knob, knob);
		String text = b.getText();
		if (text != null && text.length() > 0) {
			FontMetrics fm = g.getFontMetrics(b.getFont());
			g.setFont(b.getFont());
			g.setColor(b.isEnabled() ? b.getForeground() : Color.gray);
			// The text starts at 34 + 7 = 41, inside the gap reserved after the track ends at 35,
			// and is centred vertically on the font's height.
			g.drawString(text, W + 7, (c.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
		}
		g.dispose();
	}
}
