package com.t4l.transition;

import com.t4l.util.Strings;

/**
 * A kind of change from one picture to the next, known by a key whose text is looked up in a
 * string table. Transitions with the same name (the key's last part) are equal, so one made from
 * a stored name finds the transition offered.
 */
public class Transition implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization; getLocalizedName then falls back to the
	 * default table.
	 */
	transient final Strings strings;
	final String key;
	TransitionOption[] options;

	/**
	 * @param strings the string table for the localized name; null uses the default table.
	 */
	public Transition(Strings strings, String key) {
		this(strings, key, null);
	}

	public Transition(Strings strings, String key, TransitionOption[] options) {
		this.strings = strings;
		this.key = key;
		this.options = options;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The key's last part, e.g. "push" for "bricTransitions.push".
	 */
	public String getName() {
		// With no dot, lastIndexOf gives -1 and the whole key is returned.
		return key == null ? null : key.substring(key.lastIndexOf('.') + 1);
	}

	/**
	 * Cached on first use; updateLocale clears it.
	 */
	transient String localizedName;

	public String getLocalizedName() {
		if (key == null) return "";
		if (localizedName == null) localizedName = (strings != null ? strings : Strings.getDefaultStrings()).get(key);
		return localizedName;
	}

	/**
	 * Looks the localized name up again, after the locale changed.
	 */
	public void updateLocale(java.util.Locale locale) {
		localizedName = null;
		if (options != null) {
			// Each option caches its own localized name, so those caches are cleared too.
			for (int i = 0; i < options.length; i++) options[i].localizedName = null;
		}
	}

	/**
	 * The variants this transition offers; null or empty when it has none.
	 */
	public TransitionOption[] getOptions() {
		return options;
	}

	public TransitionOption getDefaultOption() {
		// NoOption stands in when there are no options, so this never returns null.
		return options != null && options.length > 0 ? options[0] : DefaultTransitions.NoOption;
	}

	/**
	 * The progress (0 to 1) at which a still preview shows the transition best.
	 */
	public float getPreviewProgress() {
		return .5f;
	}

	/**
	 * Equality uses the name alone, so keys from different tables with the same last part are
	 * equal. hashCode must follow the same rule, because HashMap lookups in TransitionManager rely
	 * on it.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Transition)) return false;
		String name = getName(), n = ((Transition) obj).getName();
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
