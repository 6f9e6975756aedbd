package com.t4l.prefs.options;

import com.t4l.i18n.Localization;
import com.t4l.util.Strings;

import java.util.Locale;

/**
 * A preference option for storing what language the user wants to use
 * for the program.
 */
public class LanguageOption extends ComboBoxOption {
	
	private static final String LABEL_KEY = "prefsLanguageLabel";
	private static final String TOOLTIP_KEY = "prefsLanguageLabelTooltip";
	/**
	 * The order matters: entry 0 is "default", which DEFAULT_INDEX selects.
	 */
	private static final PreferenceOptionValue[] OPTION_VALUES = {
		new PreferenceOptionValue("default", "prefsLanguageDefault"),
		new PreferenceOptionValue("en_GB", "prefsLanguageOptionEnUk"),
		new PreferenceOptionValue("en_CA", "prefsLanguageOptionEnCa"),
		new PreferenceOptionValue("en", "prefsLanguageOptionEnUs"),
		new PreferenceOptionValue("es", "prefsLanguageOptionSp"),
		new PreferenceOptionValue("fr", "prefsLanguageOptionFr")
	};
	private static final int DEFAULT_INDEX = 0;

	/**
	 * Constructor
	 */
	public LanguageOption() {
		super("locale.key", LABEL_KEY, TOOLTIP_KEY,
			OPTION_VALUES, DEFAULT_INDEX);
	}
	
	@Override
	public boolean save() {
		// Locales are only reapplied when the selection differs from the current default locale.
		if(this.isDirty()) {
			super.save();
			
			Localization.updateAll(getSelectedLocale());
		}
		
		return true;
	}
	
	/**
	 * Dirty means the chosen locale differs from Locale.getDefault(), not that the stored value
	 * changed.
	 */
	@Override
	public boolean isDirty() {
		return !Locale.getDefault().equals(getSelectedLocale());
	}
	
	/** The locale that the selected value stands for. */
	private Locale getSelectedLocale() {
		String value = (String) this.getSelectedValue();
		if(value.equals("default")) {
			return Strings.DEFAULT_JVM_LOCALE;
		} else if(value.equals("en_GB")) {
			return Locale.UK;
		} else if(value.equals("fr")) {
			return Locale.FRENCH;
		} else if(value.equals("en_CA")) {
			return Locale.CANADA;
		} else {
			// Values such as "es" go in whole as the language argument, as they have no country
			// part.
			return new Locale(value);
		}
	}
}
