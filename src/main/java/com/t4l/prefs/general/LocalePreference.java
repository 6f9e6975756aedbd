/*
 * Puts the single LanguageOption on the general page with HIGH_PRIORITY, so it sorts ahead of
 * normal- and low-priority preferences.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.LanguageOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * The language of the program.
 */
public class LocalePreference extends BasicPreference {
	public LocalePreference() {
		super("Preference.Language", new PreferenceOption[] { new LanguageOption() },
				PreferenceGroup.GENERAL_GROUP, HIGH_PRIORITY);
	}
}
