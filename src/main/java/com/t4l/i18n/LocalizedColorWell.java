package com.t4l.i18n;

import com.t4l.swing.ColorWell;

import java.awt.Color;

/**
 * A color well whose tooltip is given as a key of the string table.
 */
public class LocalizedColorWell extends ColorWell {
	private static final long serialVersionUID = 1L;

	public LocalizedColorWell(Color c) {
		super(c);
	}

	/**
	 * The key is wrapped as a LocalizedString rather than shown as literal text.
	 */
	public void setToolTipKey(String key) {
		setToolTipText(new LocalizedString.Basic(key));
	}
}
