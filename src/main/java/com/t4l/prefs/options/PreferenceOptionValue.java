package com.t4l.prefs.options;

import com.t4l.i18n.LocalizedString;

/**
 * One choice of a ComboBoxOption: the value stored, and the label shown for it.
 */
public class PreferenceOptionValue {
	/** The value stored in the preferences. */
	public final Object value;
	/** The label shown to the user. */
	public final LocalizedString label;

	/** @param labelKey the string table key of the label. */
	public PreferenceOptionValue(Object value, String labelKey) {
		// The label text is looked up in the string table through the key.
		this(value, new LocalizedString.Basic(labelKey));
	}

	public PreferenceOptionValue(Object value, LocalizedString label) {
		this.value = value;
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		// The combo box shows this text, so an item follows the language each time it is drawn.
		return label.getLocalizedText();
	}
}
