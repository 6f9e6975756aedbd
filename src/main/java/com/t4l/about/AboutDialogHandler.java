package com.t4l.about;

/**
 * Shows an about dialog when asked to.
 */
public interface AboutDialogHandler {
	/**
	 * Called from the menu item's action listener, so on the event dispatch thread.
	 */
	public void aboutDialogRequested();
}
