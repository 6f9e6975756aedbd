/*
 * Shows a tooltip that follows the chosen language, held either as a string table key or as a
 * LocalizedString. Each setter clears the other source and refreshes at once with the table's
 * current locale, because updateLocale prefers the LocalizedString whenever one is set.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JSlider;

/**
 * A slider whose tooltip is given as a key of the string table.
 */
public class LocalizedSlider extends JSlider implements Localizable {
	private static final long serialVersionUID = 1L;

	String tooltipKey;
	LocalizedString tooltipText;

	public LocalizedSlider() {
		super();
	}

	public LocalizedSlider(String tooltipKey) {
		super();
		setToolTipText(tooltipKey);
	}

	public LocalizedSlider(int min, int max) {
		super(min, max);
	}

	public LocalizedSlider(int min, int max, int value) {
		super(min, max, value);
	}

	public LocalizedSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
	}

	/** @param key the string table key of the tooltip. */
	public void setToolTipText(String key) {
		// Overrides JComponent's setter, so every string given here, from any caller, is looked up
		// as a key.
		tooltipKey = key;
		tooltipText = null;
		updateLocale(Strings.GetLocale());
	}

	public void setToolTipText(LocalizedString s) {
		tooltipKey = null;
		tooltipText = s;
		updateLocale(Strings.GetLocale());
	}

	public void updateLocale(Locale l) {
		if (tooltipText != null) {
			tooltipText.updateLocale(l);
			super.setToolTipText(tooltipText.getLocalizedText());
		} else if (tooltipKey != null)
			super.setToolTipText(Strings.Get(tooltipKey));
	}
}
