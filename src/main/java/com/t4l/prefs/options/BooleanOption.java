/*
 * Binds one stored true/false value to a check box. load copies the stored value, or the default,
 * into the box. isDirty compares the box with that value, and save writes the box back. The label
 * and tooltip are set at construction and again on each updateLocale call.
 */
package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;

import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box for a true/false preference.
 */
public class BooleanOption extends PreferenceOption {
	/**
	 * Fallback for getValue when nothing is stored; changing it through setDefaultValue changes
	 * what load and isDirty see.
	 */
	protected boolean defaultValue;
	protected final JCheckBox checkBox = new JCheckBox();

	public BooleanOption(String key, String labelKey, String tooltipKey, boolean defaultValue) {
		super(key, labelKey, tooltipKey);
		this.defaultValue = defaultValue;
		// Sets the text and tooltip at once, so the box is labelled before any locale change.
		updateLocale(Locale.getDefault());
	}

	public JComponent getComponent() {
		return checkBox;
	}

	public void setDefaultValue(boolean b) {
		defaultValue = b;
	}

	/** The stored value. */
	public boolean getValue() {
		return PreferenceManager.roaming.getBoolean(key, defaultValue);
	}

	public boolean isSelected() {
		return checkBox.isSelected();
	}

	public void load() {
		checkBox.setSelected(getValue());
	}

	public boolean save() {
		PreferenceManager.roaming.setBoolean(key, checkBox.isSelected());
		return true;
	}

	public boolean isDirty() {
		// True when the box and the stored value differ; for example, with nothing stored and the
		// default false, a ticked box is dirty.
		return checkBox.isSelected() != getValue();
	}

	public void updateLocale(Locale l) {
		checkBox.setText(getLabel());
		checkBox.setToolTipText(getToolTip());
	}
}
