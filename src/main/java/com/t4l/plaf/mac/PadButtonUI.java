/*
 * Fills a button with a pale blue-gray pair of colors, darker when pressed while armed or when
 * selected. It uses 8-pixel corners and wider side insets than top and bottom.
 */
package com.t4l.plaf.mac;

import com.obberex.plaf.FilledButtonUI;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.ButtonModel;

/** A wide, softly rounded pad-like button. */
public class PadButtonUI extends FilledButtonUI {
	@Override
	protected int getCornerSize() {
		return 8;
	}

	@Override
	protected Insets getContentInsets() {
		return new Insets(4, 10, 4, 10);
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xa9b7c9), new Color(0xcfd8e4) };
		return new Color[] { new Color(0xf7f9fb), new Color(0xdde3ea) };
	}
}
