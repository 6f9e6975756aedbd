/*
 * A flat button with no border, fill, focus ring or margin and a hand cursor. Its text is the
 * string table entry for its key, underlined through HTML, and it is read again on each locale
 * update.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button shown as an underlined link, whose text comes from a string table.
 */
public class LocalizedLink extends JButton implements Localizable {
	private static final long serialVersionUID = 1L;

	Strings strings;
	String key;

	public LocalizedLink(Strings strings, String key, Icon icon) {
		super(icon);
		this.strings = strings;
		this.key = key;
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setMargin(new Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateLocale(Strings.GetLocale());
	}

	public void updateLocale(Locale l) {
		// The key itself is shown when there is no string table or the table has no entry for it.
		String s = strings == null ? null : strings.get(key);
		if (s == null)
			s = key;
		setText("<html><u>" + s + "</u></html>");
	}
}
