package com.t4l.plaf;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * The program's tooltips: pale yellow with a thin gray border.
 */
public class PrefToolTipUI extends BasicToolTipUI {
	/**
	 * One instance serves every tooltip, so it must keep no per-component state.
	 */
	static final PrefToolTipUI sharedInstance = new PrefToolTipUI();

	public static ComponentUI createUI(JComponent c) {
		return sharedInstance;
	}

	/** Makes this the tooltip UI of the current look and feel. */
	public static void initialize() {
		UIManager.put("ToolTipUI", PrefToolTipUI.class.getName());
		// The second entry gives UIManager the class itself, so it doesn't have to load the class
		// by name.
		UIManager.put(PrefToolTipUI.class.getName(), PrefToolTipUI.class);
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// Applied on every install, so these override the look and feel's tooltip colors and
		// border.
		c.setBackground(new Color(0xffffe1));
		c.setForeground(Color.black);
		c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0x909090)),
				BorderFactory.createEmptyBorder(1, 3, 1, 3)));
	}
}
