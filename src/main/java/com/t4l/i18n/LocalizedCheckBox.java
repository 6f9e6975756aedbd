/*
 * A Swing check box whose label and tooltip are looked up from one key. setKey stores the key,
 * resets the text to a basic LocalizedString for it, clears any tooltip string and then calls
 * updateLocale with the default locale. updateLocale fills the label from the LocalizedString if
 * one is set, else from Strings.Get(key). It fills the tooltip the same way, using Strings.Get(key
 * + "Tip") when no tooltip string is set.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class LocalizedCheckBox extends JCheckBox implements Localizable {
	
	String key;
	LocalizedString text;
	LocalizedString tooltipText;
	
	public LocalizedCheckBox(String key) {
		this(key, null, false);
	}
	
	public LocalizedCheckBox(String key, boolean selected) {
		this(key, null, selected);
	}
	
	public LocalizedCheckBox(String key, Icon icon) {
		this(key, icon, false);
	}
	
	public LocalizedCheckBox(String key, Icon icon, boolean selected) {
		// The empty label is a placeholder; setKey fills in the real text right away.
		super("", icon, selected);
		setKey(key);
	}
		
	
	public void setKey(String newKey) {
		key = newKey;
		text = new LocalizedString.Basic(key);
		// A null tooltip string makes updateLocale fall back to the key + "Tip" lookup.
		tooltipText = null;
		updateLocale(Locale.getDefault());
	}

	/* (non-Javadoc)
	 * @see com.t4l.i18n.Localizable#updateLocale(java.util.Locale)
	 */
	public void updateLocale(Locale l) {
		// With a null key, nothing is refreshed, even if LocalizedString values were set for the
		// text or tooltip.
		if(key==null) {
			return;
		}
		if(text==null) {
			super.setText(Strings.Get(key));
		} else {
			text.updateLocale(l);
			super.setText(text.getLocalizedText());
		}
		if(tooltipText==null) {
			super.setToolTipText(Strings.Get(key+"Tip"));
		} else {
			tooltipText.updateLocale(l);
			super.setToolTipText(tooltipText.getLocalizedText());
		}
	}

	public void setText(LocalizedString s) {
		text = s;
		updateLocale(Locale.getDefault());
	}
	
	public void setToolTipText(LocalizedString ls) {
		tooltipText = ls;
		updateLocale(Locale.getDefault());
	}
}
