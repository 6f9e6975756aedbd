package com.obberex.plaf;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicListUI;

/** A source list in the Mac's style: pale blue-gray with a blue selection. */
public class AquaSourceListUI extends BasicListUI {
	@Override
	public void installUI(JComponent c) {
		// These colors come after super.installUI, which installs the look and feel's colors.
		super.installUI(c);
		list.setBackground(new Color(0xe6ebf2));
		list.setSelectionBackground(new Color(0x6d98d6));
		list.setSelectionForeground(Color.white);
	}
}
