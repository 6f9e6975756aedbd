/*
 * Adds one BooleanOption stored under KEY to the general page after higher-priority preferences,
 * with true as its default for whether stickers fade out.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * Stickers: whether stickers fade out near the pointer.
 */
public class StickerPreference extends BasicPreference {
	public static final String KEY = "fadeStickersOut";

	public StickerPreference() {
		super("Preference.Stickers", new PreferenceOption[] { new BooleanOption(KEY, "prefsFadeStickersLabel", "prefsFadeStickersTip", true) },
				PreferenceGroup.GENERAL_GROUP, LOW_PRIORITY);
	}
}
