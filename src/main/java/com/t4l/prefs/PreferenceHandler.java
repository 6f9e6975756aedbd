package com.t4l.prefs;

/**
 * A window that shows the preferences itself when the user asks for them.
 */
public interface PreferenceHandler {
	/**
	 * Called when the user asks for the preferences.
	 */
	public void preferencesRequested();
}
