package com.t4l.plaf;

import com.obberex.plaf.FilledButtonUI;

import java.awt.Color;

import javax.swing.ButtonModel;

/** A button with a rounded border and a light fill. */
public class RoundedBorderUI extends FilledButtonUI {
	@Override
	protected int getCornerSize() {
		return 10;
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		// The darker pair is used when pressed with the pointer still over the button, or when
		// selected.
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xc8c8c8), new Color(0xdcdcdc) };
		return new Color[] { new Color(0xfdfdfd), new Color(0xececec) };
	}
}
