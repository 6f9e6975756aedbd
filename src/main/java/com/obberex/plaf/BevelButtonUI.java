package com.obberex.plaf;

import java.awt.Color;

import javax.swing.ButtonModel;

/** A square-cornered button with a light bevel, darker when pressed or selected. */
public class BevelButtonUI extends FilledButtonUI {
	@Override
	protected int getCornerSize() {
		// A small corner diameter, so the corners look nearly square.
		return 4;
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		// A press shows only while armed, meaning the mouse is still over the button; a selected
		// toggle looks pressed too.
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xa8a8a8), new Color(0xc8c8c8) };
		if (m.isRollover()) return new Color[] { new Color(0xffffff), new Color(0xe4e4e4) };
		return new Color[] { new Color(0xfafafa), new Color(0xdcdcdc) };
	}
}
