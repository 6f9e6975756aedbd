/*
 * Shows a tooltip taken from a LocalizedString: setting one stores it and refreshes at once, and
 * updateLocale has it pick the text for a locale and hands that text to Swing.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JTextField;

/**
 * A text field whose tooltip follows the chosen language.
 */
public class LocalizedTextField extends JTextField implements Localizable {
	private static final long serialVersionUID = 1L;

	LocalizedString tooltipText;

	public LocalizedTextField() {
		super();
	}

	public LocalizedTextField(int columns) {
		super(columns);
	}

	public LocalizedTextField(String text) {
		super(text);
	}

	public LocalizedTextField(String text, int columns) {
		super(text, columns);
	}

	public void setToolTip(LocalizedString s) {
		setToolTipText(s);
	}

	public void setToolTipText(LocalizedString s) {
		tooltipText = s;
		// Refreshes with the JVM default locale; later changes come only through updateLocale.
		updateLocale(Locale.getDefault());
	}

	public void updateLocale(Locale l) {
		if (tooltipText != null) {
			tooltipText.updateLocale(l);
			super.setToolTipText(tooltipText.getLocalizedText());
		}
	}
}
