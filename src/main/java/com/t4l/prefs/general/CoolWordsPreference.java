package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * Cool words: whether the picture is cleared after a cool word is made.
 */
public class CoolWordsPreference extends BasicPreference {
	public static final String KEY = "pixie.clearMainImageAfterMakingCoolWord";

	public CoolWordsPreference() {
		// On by default, so the picture is cleared unless the user turns this off. Shown after
		// higher-priority general preferences.
		super("Preference.CoolWords", new PreferenceOption[] { new BooleanOption(KEY, "prefsClearAfterCoolWordLabel", "prefsClearAfterCoolWordTip", true) },
				PreferenceGroup.GENERAL_GROUP, LOW_PRIORITY);
	}
}
