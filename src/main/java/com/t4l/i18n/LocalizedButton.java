/*
 * A button whose text and tooltip are held as LocalizedString objects and re-read in updateLocale,
 * both on a language change and whenever either one is replaced. Constructors and setKey that take
 * a key wrap it in LocalizedString.Basic. When no tooltip is set and the text is a Basic, the
 * tooltip is the table entry for the text's key plus "Tip".
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button whose text comes from the string table; its tooltip is the entry
 * for the key with "Tip" appended, unless one is set.
 */
public class LocalizedButton extends JButton implements Localizable {
	private static final long serialVersionUID = 1L;

	LocalizedString text;
	LocalizedString tooltipText;

	public LocalizedButton() {
		super();
	}

	public LocalizedButton(Icon icon) {
		super(icon);
	}

	public LocalizedButton(Action action) {
		super(action);
	}

	public LocalizedButton(String key) {
		this(Strings.getDefaultStrings(), key);
	}

	public LocalizedButton(String key, Icon icon) {
		this(new LocalizedString.Basic(key), icon);
	}

	public LocalizedButton(Strings strings, String key) {
		this(new LocalizedString.Basic(strings, key), null);
	}

	public LocalizedButton(LocalizedString text) {
		this(text, null);
	}

	public LocalizedButton(LocalizedString text, Icon icon) {
		// The superclass gets the current text first; setText then stores the LocalizedString so
		// later locale changes refresh it.
		super(text.getLocalizedText(), icon);
		setText(text);
	}

	public void setKey(String key) {
		setText(new LocalizedString.Basic(key));
	}

	/**
	 * Only Basic texts carry a key; any other LocalizedString gives null.
	 */
	public String getKey() {
		if (text instanceof LocalizedString.Basic)
			return ((LocalizedString.Basic) text).getKey();
		return null;
	}

	public void setText(LocalizedString s) {
		text = s;
		updateLocale(Strings.GetLocale());
	}

	public void setToolTipText(LocalizedString s) {
		tooltipText = s;
		updateLocale(Strings.GetLocale());
	}

	public void setToolTipText(Strings strings, String key) {
		setToolTipText(new LocalizedString.Basic(strings, key));
	}

	/** A key of the string table gives its text; any other text is shown as it is. */
	@Override
	public void setToolTipText(String s) {
		// A string found as a table key becomes a localized tooltip. Otherwise tooltipText is
		// cleared, and a later updateLocale replaces this plain text only if an entry for the
		// text's key plus "Tip" exists.
		if (s != null && Strings.Get(s) != null) {
			setToolTipText(new LocalizedString.Basic(s));
		} else {
			tooltipText = null;
			super.setToolTipText(s);
		}
	}

	public void updateLocale(Locale l) {
		if (text != null) {
			text.updateLocale(l);
			super.setText(text.getLocalizedText());
		}
		if (tooltipText != null) {
			tooltipText.updateLocale(l);
			super.setToolTipText(tooltipText.getLocalizedText());
		} else if (text instanceof LocalizedString.Basic) {
			String tip = Strings.Get(((LocalizedString.Basic) text).getKey() + "Tip");
			if (tip != null && tip.length() > 0)
				super.setToolTipText(tip);
		}
	}
}
