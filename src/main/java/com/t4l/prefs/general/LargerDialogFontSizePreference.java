/*
 * Adds one BooleanOption stored under KEY to the accessibility page with LOW_PRIORITY, placing it
 * after higher-priority panels there; false is passed as its default.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * Whether dialogs use a larger font.
 */
public class LargerDialogFontSizePreference extends BasicPreference {
	public static final String KEY = "dialog.largerFontSize";

	public LargerDialogFontSizePreference() {
		super("Preference.DialogFontSize", new PreferenceOption[] { new BooleanOption(KEY, "prefsLargerDialogFontSizeLabel", "prefsLargerDialogFontSizeTip", false) },
				PreferenceGroup.ACCESSIBILITY_GROUP, LOW_PRIORITY);
	}
}
