package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * Scaling: whether the handles for scaling and turning objects are shown.
 */
public class ScalingPreference extends BasicPreference {
	public static final String KEY = "show.transform.controls";

	public ScalingPreference() {
		// On by default, so the handles show unless the user turns them off.
		super("Preference.Scaling", new PreferenceOption[] { new BooleanOption(KEY, "prefsShowTransformControlsLabel", "prefsShowTransformControlsTip", true) },
				PreferenceGroup.GENERAL_GROUP, LOW_PRIORITY);
	}
}
