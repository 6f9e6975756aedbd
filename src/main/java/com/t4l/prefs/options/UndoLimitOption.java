/*
 * Offers five fixed undo limits, stored as text under UndoLimitPreference.prefKey. With nothing
 * stored, or a stored value outside the list, the box shows 50.
 */
package com.t4l.prefs.options;

import com.t4l.prefs.general.UndoLimitPreference;

/**
 * How many actions can be undone; 50 by default.
 */
public class UndoLimitOption extends ComboBoxOption {
	private static final String LABEL_KEY = "prefsUndoLimitLabel";
	private static final String TOOLTIP_KEY = "prefsUndoLimitTooltip";
	/**
	 * Each choice stores the same digits it shows, so the stored text is the limit itself.
	 */
	private static final PreferenceOptionValue[] OPTION_VALUES = {
		new PreferenceOptionValue("10", new com.t4l.i18n.LocalizedString.Trivial("10")),
		new PreferenceOptionValue("25", new com.t4l.i18n.LocalizedString.Trivial("25")),
		new PreferenceOptionValue("50", new com.t4l.i18n.LocalizedString.Trivial("50")),
		new PreferenceOptionValue("100", new com.t4l.i18n.LocalizedString.Trivial("100")),
		new PreferenceOptionValue("200", new com.t4l.i18n.LocalizedString.Trivial("200"))
	};
	/**
	 * Index 2 of OPTION_VALUES is "50".
	 */
	private static final int DEFAULT_INDEX = 2;

	public UndoLimitOption() {
		super(UndoLimitPreference.prefKey, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
	}
}
