package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JFormattedTextField;

/**
 * A formatted text field that takes on the chosen locale.
 */
public class LocalizedFormattedTextField extends JFormattedTextField implements Localizable {
	private static final long serialVersionUID = 1L;

	public LocalizedFormattedTextField() {
		super();
	}

	public void updateLocale(Locale l) {
		// Only the component's locale changes; its formatter is left as it is.
		setLocale(l);
	}
}
