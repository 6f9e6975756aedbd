/*
 * Builds a Preference from a fixed array of PreferenceOptions. It stacks each option's component
 * in one column of a panel and passes load, save, dirty checks and locale changes on to every
 * option in turn. The title is the string table entry for nameKey, or the key itself when there is
 * no entry, and it is looked up again on each locale change.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * A preference made of a column of PreferenceOptions; its title is the string
 * table's entry for its name key.
 */
public class BasicPreference extends Preference {
	protected final String nameKey;
	protected final PreferenceOption[] options;
	protected final JPanel panel = new JPanel(new GridBagLayout());

	public BasicPreference(String nameKey, PreferenceOption[] options, PreferenceGroup group) {
		this(nameKey, options, group, NORMAL_PRIORITY);
	}

	public BasicPreference(String nameKey, PreferenceOption[] options, PreferenceGroup group, int priority) {
		super(localize(nameKey), group, priority);
		this.nameKey = nameKey;
		this.options = options;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		// Only gridy changes between options, so each component gets its own row in array order;
		// an empty array leaves the panel empty.
		for (int i = 0; i < options.length; i++) {
			panel.add(options[i].getComponent(), c);
			c.gridy++;
		}
	}

	private static String localize(String key) {
		String s = Strings.Get(key);
		return s == null ? key : s;
	}

	public PreferenceOption[] getOptions() {
		return options;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		for (int i = 0; i < options.length; i++)
			options[i].load();
	}

	public boolean save() throws Exception {
		boolean ok = true;
		for (int i = 0; i < options.length; i++) {
			if (options[i].isDirty())
				ok = options[i].save() && ok;
		}
		return ok;
	}

	public boolean isDirty() {
		for (int i = 0; i < options.length; i++) {
			if (options[i].isDirty())
				return true;
		}
		return false;
	}

	public void updatePreferenceLocale(Locale l) {
		name = localize(nameKey);
		for (int i = 0; i < options.length; i++)
			options[i].updateLocale(l);
	}
}
