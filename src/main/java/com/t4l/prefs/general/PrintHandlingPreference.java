package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PrintFullOption;
import com.t4l.prefs.options.PrintUnitsOption;

/**
 * How pages are printed: whole, and in which units sizes are shown.
 */
public class PrintHandlingPreference extends BasicPreference {
	public PrintHandlingPreference() {
		// Both options share one titled panel, with full printing above units.
		super("Preference.Print", new PreferenceOption[] { new PrintFullOption(), new PrintUnitsOption() },
				PreferenceGroup.GENERAL_GROUP, LOW_PRIORITY);
	}
}
