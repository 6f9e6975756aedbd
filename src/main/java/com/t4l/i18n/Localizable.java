package com.t4l.i18n;

import java.util.Locale;

/**
 * Something whose shown text follows the chosen language.
 */
public interface Localizable {
	/** Shows the text again in the language of the given locale. */
	public void updateLocale(Locale l);
}
