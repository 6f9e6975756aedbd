package com.obberex.plaf;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/** A square button with a gray gradient. */
public class SquareButtonUI extends FilledButtonUI {
	public SquareButtonUI() {
	}

	/**
	 * Installs itself on a button.
	 * @param paintFocus whether keyboard focus is painted.
	 * @param filled whether the content area is filled.
	 */
	public SquareButtonUI(AbstractButton b, boolean paintFocus, boolean filled) {
		// Installs this UI on b at construction; the no-argument form leaves installing to the
		// caller.
		b.setUI(this);
		b.setFocusPainted(paintFocus);
		b.setContentAreaFilled(filled);
	}

	@Override
	protected int getCornerSize() {
		// A corner size of zero gives square corners.
		return 0;
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xb0b0b0), new Color(0xc8c8c8) };
		if (m.isRollover()) return new Color[] { new Color(0xfcfcfc), new Color(0xe0e0e0) };
		return new Color[] { new Color(0xf4f4f4), new Color(0xd8d8d8) };
	}
}
