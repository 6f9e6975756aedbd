package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.UndoLimitOption;

/**
 * How many actions can be undone.
 */
public class UndoLimitPreference extends BasicPreference {
	/** The key under which the undo limit is stored. */
	public static final String prefKey = "undo.limit";

	/**
	 * The only option stores its value under prefKey, which UndoLimitOption passes on as its key.
	 */
	public UndoLimitPreference() {
		super("Preference.UndoLimit", new PreferenceOption[] { new UndoLimitOption() },
				PreferenceGroup.GENERAL_GROUP, LOW_PRIORITY);
	}
}
