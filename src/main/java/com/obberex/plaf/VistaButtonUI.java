/*
 * Paints a button with a 6-pixel corner size and a light-blue gradient when rolled over or
 * pressed; the border turns blue on rollover.
 */
package com.obberex.plaf;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/** A button in the light-blue style of recent Windows versions. */
public class VistaButtonUI extends FilledButtonUI {
	@Override
	protected int getCornerSize() {
		return 6;
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		// Pressed-and-armed or selected is tested first, so it wins over rollover.
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xc4e5f6), new Color(0x98d1ef) };
		if (m.isRollover()) return new Color[] { new Color(0xeaf6fd), new Color(0xbee6fd) };
		return new Color[] { new Color(0xf2f2f2), new Color(0xd8d8d8) };
	}

	@Override
	protected Color getBorderColor(AbstractButton b) {
		// Unlike the fill, the border ignores the pressed state and changes only on rollover.
		return b.getModel().isRollover() ? new Color(0x3c7fb1) : new Color(0x707070);
	}
}
