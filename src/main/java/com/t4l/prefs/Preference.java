package com.t4l.prefs;

import java.util.Locale;

import javax.swing.JPanel;

/**
 * One part of the preferences window: a titled panel of controls, which loads its
 * values from and saves them to the PreferenceManager.
 */
public abstract class Preference {
	/**
	 * Lower numbers are shown first; a preference may use any value in between.
	 */
	public static final int HIGH_PRIORITY = 0;
	public static final int NORMAL_PRIORITY = 50;
	public static final int LOW_PRIORITY = 100;

	/** The title shown above the panel, in the current language. */
	protected String name;
	protected PreferenceGroup group;
	/** Within a group, preferences are shown in increasing priority. */
	protected int priority;

	public Preference(String name) {
		this(name, PreferenceGroup.GENERAL_GROUP, NORMAL_PRIORITY);
	}

	public Preference(PreferenceGroup group) {
		// A null name gives a panel without a titled border.
		this(null, group, NORMAL_PRIORITY);
	}

	public Preference(String name, PreferenceGroup group) {
		this(name, group, NORMAL_PRIORITY);
	}

	public Preference(String name, PreferenceGroup group, int priority) {
		this.name = name;
		// A null group falls back to the general group, so every preference appears on some tab.
		this.group = group == null ? PreferenceGroup.GENERAL_GROUP : group;
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PreferenceGroup getGroup() {
		return group;
	}

	public int getPriority() {
		return priority;
	}

	/** The controls of this preference. */
	public abstract JPanel getPanel();

	/** Shows the stored values in the controls. */
	public abstract void load() throws Exception;

	/** Stores the values of the controls; returns false if they were not accepted. */
	public abstract boolean save() throws Exception;

	/** Whether the controls show values other than the stored ones. */
	public abstract boolean isDirty();

	/** Shows the text again in the language of l. */
	public abstract void updatePreferenceLocale(Locale l);
}
