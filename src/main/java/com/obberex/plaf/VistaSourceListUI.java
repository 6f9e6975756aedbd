package com.obberex.plaf;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicListUI;

/** A source list in the style of Windows: white with a light blue selection. */
public class VistaSourceListUI extends BasicListUI {
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		list.setBackground(Color.white);
		list.setSelectionBackground(new Color(0xcce8ff));
		list.setSelectionForeground(Color.black);
	}
}
