package com.t4l.prefs;

import com.t4l.OSTricks;

import java.awt.Desktop;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;

/**
 * Shows the preferences from the Mac's application menu. Making one fails where
 * there is no such menu, so the caller makes a menu item instead.
 */
public class Mac141PrefsHandler {
	public Mac141PrefsHandler() {
		// Checked before installing, so that on other systems the constructor throws instead of
		// silently doing nothing, and the caller knows to add a menu item.
		if (!OSTricks.usingMac || !Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES))
			throw new UnsupportedOperationException("no application menu for preferences");
		Desktop.getDesktop().setPreferencesHandler(new PreferencesHandler() {
			public void handlePreferences(PreferencesEvent e) {
				PreferenceManager.showPreferences();
			}
		});
	}
}
