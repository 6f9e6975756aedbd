/*
 * A square-cornered FilledButtonUI with a white-to-light-gray fill that turns darker while pressed
 * or selected, with a preferred height of at least 20.
 */
package com.obberex.plaf;

import java.awt.Color;

import javax.swing.ButtonModel;

/** A flat button with a soft white-to-gray gradient. */
public class GradientButtonUI extends FilledButtonUI {
	@Override
	protected int getCornerSize() {
		// A corner size of zero makes getShape a plain rectangle.
		return 0;
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xb4b4b4), new Color(0xd0d0d0) };
		return new Color[] { new Color(0xffffff), new Color(0xe8e8e8) };
	}

	@Override
	protected int getPreferredHeight() {
		return 20;
	}
}
