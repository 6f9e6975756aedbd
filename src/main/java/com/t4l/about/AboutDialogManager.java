package com.t4l.about;

import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.registrar.TrialPeriodRegistrar;

import java.awt.Color;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Makes the "About" menu item of a frame, which shows the about dialog.
 */
public class AboutDialogManager {
	public static LocalizedMenuItem createAboutMenuItem(JFrame host, URL image, TrialPeriodRegistrar registrar,
			String menuItemKey, String dialogNameKey, LocalizedString text) {
		// Passes null for both colors.
		return createAboutMenuItem(host, image, registrar, menuItemKey, dialogNameKey, text, null, null);
	}

	/**
	 * @param image the picture shown in the dialog.
	 * @param menuItemKey the key of the menu item's text.
	 * @param dialogNameKey the key of the dialog's title.
	 * @param text the text shown over the picture.
	 */
	public static LocalizedMenuItem createAboutMenuItem(JFrame host, URL image, TrialPeriodRegistrar registrar,
			String menuItemKey, String dialogNameKey, LocalizedString text, Color textColor, Color linkColor) {
		// One handler per menu item, made now and reused on every click.
		final AboutDialogHandler handler = new SimpleAboutDialogHandler(host, image, registrar, dialogNameKey, text,
				textColor, linkColor);
		LocalizedMenuItem item = new LocalizedMenuItem(menuItemKey);
		// The event is ignored; every click just asks the handler to show the dialog.
		item.addActionListener(e -> handler.aboutDialogRequested());
		return item;
	}
}
