package com.obberex.plaf;

import java.awt.Color;

/** The spinning progress wheel in the dark gray of the Mac's own. */
public class AquaSpinningProgressBarUI extends SpinningProgressBarUI {
	@Override
	protected Color getSpokeColor() {
		// A fixed dark gray, whatever the look and feel.
		return new Color(0x404040);
	}
}
