package com.t4l.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button with no background or border of its own: only its icon and text, with a light
 * rounded shade when it is pressed (or, if showSelection, selected).
 */
public class EmptyButtonUI extends BasicButtonUI {
	final boolean showSelection;

	public EmptyButtonUI(boolean showSelection) {
		this.showSelection = showSelection;
	}

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// A 2 px empty border, and no content fill or focus ring, leave only the icon, text and
		// shade.
		b.setBorder(new EmptyBorder(2, 2, 2, 2));
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		// Pressed-and-armed means the pointer is still over the button. Selection shades only when
		// showSelection is set.
		if ((m.isPressed() && m.isArmed()) || (showSelection && m.isSelected())) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Alpha 70 while pressed, 40 for selected only.
			g.setColor(new Color(0, 0, 0, m.isPressed() ? 70 : 40));
			// Width and height minus 1 keep the rounded rect inside the component.
			g.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 6, 6);
			g.dispose();
		}
		// The shade is painted first, so the icon and text land on top of it.
		super.paint(g0, c);
	}

	/**
	 * Left empty so the basic pressed fill doesn't paint over the shade.
	 */
	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
	}
}
