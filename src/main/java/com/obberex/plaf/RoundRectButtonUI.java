/*
 * Paints a rounded button with a gray gradient that turns blue-gray while pressed or selected.
 */
package com.obberex.plaf;

import java.awt.Color;

import javax.swing.ButtonModel;

/** A button with well-rounded corners and a glossy gray gradient. */
public class RoundRectButtonUI extends FilledButtonUI {
	@Override
	protected int getCornerSize() {
		return 14;
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		// Pressed-and-armed or selected is tested first, so it wins over rollover.
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0x9aa4b4), new Color(0xc4ccd8) };
		if (m.isRollover()) return new Color[] { new Color(0xffffff), new Color(0xdde2ea) };
		return new Color[] { new Color(0xfbfbfb), new Color(0xd4d8de) };
	}
}
