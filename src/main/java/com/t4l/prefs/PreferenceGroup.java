package com.t4l.prefs;

import com.t4l.util.Strings;

/**
 * A page of the preferences window; preferences of the same group are shown together.
 */
public class PreferenceGroup implements Comparable<PreferenceGroup> {
	public static final PreferenceGroup GENERAL_GROUP = new PreferenceGroup("PreferenceGroup.General", 0);
	public static final PreferenceGroup ACCESSIBILITY_GROUP = new PreferenceGroup("PreferenceGroup.Accessibility", 1);
	public static final PreferenceGroup TEXT_GROUP = new PreferenceGroup("PreferenceGroup.Text", 2);
	public static final PreferenceGroup SOUND_GROUP = new PreferenceGroup("PreferenceGroup.Sound", 3);
	/**
	 * Shares order 3 with SOUND_GROUP. compareTo then separates the two by key, so they become two
	 * tabs.
	 */
	public static final PreferenceGroup SOUND_AND_VIDEO_GROUP = new PreferenceGroup("PreferenceGroup.SoundAndVideo", 3);
	public static final PreferenceGroup LIBRARY_GROUP = new PreferenceGroup("PreferenceGroup.Library", 4);
	public static final PreferenceGroup FILECHOOSER_GROUP = new PreferenceGroup("PreferenceGroup.FileChooser", 5);
	public static final PreferenceGroup NETTREKKER_GROUP = new PreferenceGroup("PreferenceGroup.Nettrekker", 6);
	public static final PreferenceGroup NETWORK_GROUP = new PreferenceGroup("PreferenceGroup.Network", 7);

	final String key;
	final int order;

	/**
	 * @param key the string table key of the group's title.
	 * @param order groups are shown in increasing order.
	 */
	public PreferenceGroup(String key, int order) {
		this.key = key;
		this.order = order;
	}

	public String getKey() {
		return key;
	}

	/** The title of the group, in the current language. */
	public String getName() {
		String s = Strings.Get(key);
		// Without a string table entry, the key itself is the title.
		return s == null ? key : s;
	}

	public int compareTo(PreferenceGroup g) {
		if (order != g.order)
			return order < g.order ? -1 : 1;
		// Groups are TreeMap keys in the dialog, so only groups with equal order and key share a
		// page.
		return key.compareTo(g.key);
	}

	public String toString() {
		return getName();
	}
}
