package com.t4l.prefs.options;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JComponent;

/**
 * One control of a BasicPreference, tied to one key of the roaming preferences.
 */
public abstract class PreferenceOption {
	/** The key under which the value is stored. */
	protected final String key;
	/** String table keys of the label and the tooltip. */
	protected final String labelKey;
	/**
	 * May be null, which gives no tooltip.
	 */
	protected final String tooltipKey;

	public PreferenceOption(String key, String labelKey, String tooltipKey) {
		this.key = key;
		this.labelKey = labelKey;
		this.tooltipKey = tooltipKey;
	}

	public String getKey() {
		return key;
	}

	protected String getLabel() {
		String s = Strings.Get(labelKey);
		// With no entry in the string table, the key itself is shown, so a missing label still
		// reads as something.
		return s == null ? labelKey : s;
	}

	protected String getToolTip() {
		return tooltipKey == null ? null : Strings.Get(tooltipKey);
	}

	/** The control shown in the preferences window. */
	public abstract JComponent getComponent();

	/** Shows the stored value in the control. */
	public abstract void load();

	/** Stores the value of the control. */
	public abstract boolean save();

	/** Whether the control shows a value other than the stored one. */
	public abstract boolean isDirty();

	/** Shows the label and tooltip again in the current language. */
	public abstract void updateLocale(Locale l);
}
