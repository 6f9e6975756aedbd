/*
 * A check box menu item that keeps its key and hands the name, shortcut and tooltip to
 * LocalizedMenuItem.updateMenuItem. myLocale records the last locale applied, so updateLocale does
 * nothing when the locale is unchanged. setKey applies the new key at once, whatever the locale.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item whose name, shortcut and tooltip come from the string table,
 * as for LocalizedMenuItem.
 */
public class LocalizedCheckBoxMenuItem extends JCheckBoxMenuItem implements Localizable {
	private static final long serialVersionUID = 1L;

	Locale myLocale = null;

	String key;

	public LocalizedCheckBoxMenuItem(String key) {
		this(key, false);
	}

	public LocalizedCheckBoxMenuItem(String key, boolean selected) {
		super("", selected);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedCheckBoxMenuItem(Action action, String key) {
		super(action);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
		LocalizedMenuItem.updateMenuItem(this, key, null);
	}

	public void updateLocale(Locale l) {
		// Calling l.equals means l must not be null; the first call always applies, because
		// myLocale starts out null.
		if (key != null && !l.equals(myLocale)) {
			myLocale = l;
			LocalizedMenuItem.updateMenuItem(this, key, null);
		}
	}
}
