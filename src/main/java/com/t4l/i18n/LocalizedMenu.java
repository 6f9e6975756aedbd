package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JMenu;

/**
 * A menu whose name comes from the string table (the entry for key + "Menu",
 * else for key), and whose items follow a change of language.
 */
public class LocalizedMenu extends JMenu implements Localizable {
	private static final long serialVersionUID = 1L;

	/**
	 * The locale last applied, so that a repeated update does not reset the name.
	 */
	Locale myLocale = null;

	String key;

	public LocalizedMenu(String key) {
		super();
		this.key = key;
		// The name is set at once, in the default table's locale.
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
		if (key != null && !l.equals(myLocale)) {
			myLocale = l;
			LocalizedMenuItem.updateMenuItem(this, key, null);
		}
		// Localization.update goes on to the items itself when it is the caller.
		if (!Localization.isUpdating(this)) {
			// The items live in the menu's popup, so a direct call must pass the change on here.
			Component[] items = getMenuComponents();
			for (int i = 0; i < items.length; i++)
				Localization.update(items[i], l);
		}
	}
}
