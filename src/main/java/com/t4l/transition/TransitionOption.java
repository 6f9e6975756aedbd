package com.t4l.transition;

import com.t4l.util.Strings;

/**
 * A variant of a transition (a direction, in or out...), known by a key whose text is looked up
 * in a string table. Options with the same name (the key's last part) are equal, so one made from a
 * stored name finds the option offered.
 */
public class TransitionOption implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization; getLocalizedName then uses the default
	 * table.
	 */
	transient final Strings strings;
	final String key;

	/**
	 * @param strings the string table for the localized name; null uses the default table.
	 */
	public TransitionOption(Strings strings, String key) {
		this.strings = strings;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The key's last part, e.g. "left" for "bricTransitions.options.left".
	 */
	public String getName() {
		// With no dot, lastIndexOf gives -1 and the whole key is returned.
		return key == null ? null : key.substring(key.lastIndexOf('.') + 1);
	}

	/**
	 * Cached on first use; Transition.updateLocale clears it for the options of that transition.
	 */
	transient String localizedName;

	public String getLocalizedName() {
		if (key == null) return "";
		if (localizedName == null) localizedName = (strings != null ? strings : Strings.getDefaultStrings()).get(key);
		return localizedName;
	}

	/**
	 * Equality uses the name alone, so an option rebuilt from a stored key equals the offered one.
	 * hashCode follows the same rule.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TransitionOption)) return false;
		String name = getName(), n = ((TransitionOption) obj).getName();
		return name == null ? n == null : name.equals(n);
	}

	public int hashCode() {
		String name = getName();
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return getLocalizedName();
	}
}
