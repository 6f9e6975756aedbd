package com.t4l.ib.pixie;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The look of the buttons on Pixie's toolbars: flat, with a rounded highlight behind a button
 * that the mouse is over, and a darker one behind a button that is pressed or selected.
 */
public class PixieToolbarButtonUI extends BasicButtonUI {

	private static final Color ROLLOVER = new Color(255, 255, 255, 90);
	private static final Color PRESSED = new Color(0, 0, 0, 40);
	private static final Color OUTLINE = new Color(0, 0, 0, 60);

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton) c;
		// Without an opaque background, content fill or border, the highlight drawn in paint is
		// the only backing the button shows.
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setRolloverEnabled(true);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		Color fill = null;
		// A pressed or selected button is darkened even when disabled; the rollover highlight
		// shows only on an enabled button.
		if (model.isPressed() || model.isSelected())
			fill = PRESSED;
		else if (model.isRollover() && b.isEnabled())
			fill = ROLLOVER;
		if (fill != null) {
			// A copy is used, so the antialiasing hint does not carry into super.paint.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The arc is at most 10 and at most half the shorter side. Example: a button 16 pixels
			// tall gets 8.
			int arc = Math.min(10, Math.min(c.getWidth(), c.getHeight()) / 2);
			g2.setColor(fill);
			// The one-pixel inset and the width minus 3 keep the outline's stroke inside the
			// button's bounds.
			g2.fillRoundRect(1, 1, c.getWidth() - 3, c.getHeight() - 3, arc, arc);
			g2.setColor(OUTLINE);
			g2.drawRoundRect(1, 1, c.getWidth() - 3, c.getHeight() - 3, arc, arc);
			g2.dispose();
		}
		// The highlight is drawn first, so the icon and text are painted on top of it.
		super.paint(g, c);
	}
}
