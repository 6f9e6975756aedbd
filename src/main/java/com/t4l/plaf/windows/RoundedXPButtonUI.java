/*
 * Supplies the corner size, the two fill colours and the border colour that FilledButtonUI draws
 * with, choosing them from the button model's state.
 */
package com.t4l.plaf.windows;

import com.obberex.plaf.FilledButtonUI;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/** A button in the rounded style of Windows XP. */
public class RoundedXPButtonUI extends FilledButtonUI {
	@Override
	protected int getCornerSize() {
		return 6;
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		// A press counts only while the pointer keeps the button armed, and selected toggles share
		// the pressed colours.
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xe2e2da), new Color(0xf0f0ea) };
		if (m.isRollover()) return new Color[] { new Color(0xfffff8), new Color(0xecebe6) };
		return new Color[] { new Color(0xfefefe), new Color(0xe6e6e0) };
	}

	@Override
	protected Color getBorderColor(AbstractButton b) {
		return b.getModel().isRollover() ? new Color(0xf8b330) : new Color(0x003c74);
	}
}
