package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.spell.SpellCheck;

/**
 * Whether misspelled words are marked while typing.
 */
public class SpellCheckPreference extends BasicPreference {
	public static final String INLINE_KEY = "spellcheck.inline";

	/**
	 * @param includeInline whether the option for marking while typing is offered (it is
	 * only offered where the program allows it).
	 */
	public SpellCheckPreference(boolean includeInline) {
		// The option is offered only when both the caller and SpellCheck allow it. Otherwise there
		// are no options and the panel stays empty.
		super("Preference.SpellCheck", createOptions(includeInline && SpellCheck.INLINE_SPELLCHECK_ALLOWED, true),
				PreferenceGroup.TEXT_GROUP, LOW_PRIORITY);
	}

	private static PreferenceOption[] createOptions(boolean includeInline, boolean inlineDefault) {
		if (!includeInline)
			return new PreferenceOption[0];
		return new PreferenceOption[] { new BooleanOption(INLINE_KEY, "prefsSpellCheckInlineLabel",
				"prefsSpellCheckInlineTip", inlineDefault) };
	}

	/** Sets whether marking while typing is on when the user has not chosen. */
	public void setInlineEnabledByDefault(boolean b) {
		// Does nothing when the option was not offered.
		for (int i = 0; i < options.length; i++) {
			if (options[i] instanceof BooleanOption && INLINE_KEY.equals(options[i].getKey()))
				((BooleanOption) options[i]).setDefaultValue(b);
		}
	}
}
