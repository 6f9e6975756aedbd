package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.ChangeToolsAfterPencilOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * Painting: whether the tool changes after the pencil is used.
 */
public class PaintingPreference extends BasicPreference {
	public PaintingPreference() {
		// Low priority, so this follows the higher-priority general preferences.
		super("Preference.Painting", new PreferenceOption[] { new ChangeToolsAfterPencilOption() },
				PreferenceGroup.GENERAL_GROUP, LOW_PRIORITY);
	}
}
