package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTabbedPane;

/**
 * A tabbed pane whose tab titles are given as keys of a string table.
 */
public class LocalizedTabbedPane extends JTabbedPane implements Localizable {
	private static final long serialVersionUID = 1L;

	Strings strings;
	/**
	 * Keyed by the tab's component, so updateLocale finds each title's key by component and not by
	 * tab index.
	 */
	Map<Component, String> keys = new HashMap<Component, String>();

	public LocalizedTabbedPane(Strings strings) {
		this.strings = strings;
	}

	/** Adds a tab whose title is the table's entry for key. */
	public Component add(Component component, String key) {
		keys.put(component, key);
		addTab(getTitle(key), component);
		return component;
	}

	private String getTitle(String key) {
		String s = strings == null ? null : strings.get(key);
		// With no table, or no entry for the key, the key itself becomes the title.
		return s == null ? key : s;
	}

	public void updateLocale(Locale l) {
		for (int i = 0; i < getTabCount(); i++) {
			Component c = getComponentAt(i);
			String key = keys.get(c);
			if (key != null)
				setTitleAt(i, getTitle(key));
			// Localization.update goes on to the tabs itself when it is the caller.
			if (!Localization.isUpdating(this))
				Localization.update(c, l);
		}
	}
}
