package com.t4l.i18n;

import java.awt.Image;
import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * An icon whose description (read by screen readers and used as a tooltip)
 * follows the chosen language.
 */
public class LocalizedImageIcon extends ImageIcon implements Localizable {
	private static final long serialVersionUID = 1L;

	LocalizedString description;

	public LocalizedImageIcon() {
		super();
	}

	public LocalizedImageIcon(Image image) {
		super(image);
	}

	public LocalizedImageIcon(URL url) {
		super(url);
	}

	public void setDescription(LocalizedString s) {
		description = s;
		// A null description stops localizing but leaves the current text on the icon.
		if (s != null)
			super.setDescription(s.getLocalizedText());
	}

	public void updateLocale(Locale l) {
		// Without a localized description, a language change leaves the plain description alone.
		if (description != null) {
			description.updateLocale(l);
			super.setDescription(description.getLocalizedText());
		}
	}
}
