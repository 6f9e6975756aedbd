/*
 * A radio button whose text is strings.get(key). When key + "Tip" has a non-empty value, the
 * constructor sets a LocalizedString tooltip for it. updateLocale sets the locale on the Strings,
 * reloads the text and translates the tooltip again. The String overload of setToolTipText treats
 * its argument as a key, never as display text.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JRadioButton;

public class LocalizedRadioButton extends JRadioButton implements Localizable {
	Strings strings;
	String key;
	LocalizedString localizedTooltip;

	public LocalizedRadioButton(String key) {
		this(Strings.getDefaultStrings(), key, null, false);
	}
	
	public LocalizedRadioButton(String key, boolean selected) {
		this(Strings.getDefaultStrings(), key, null, selected);
	}
	
	public LocalizedRadioButton(Strings strings, String key) {
		this(strings, key, null, false);
	}
	
	public LocalizedRadioButton(Strings strings, String key, Icon icon) {
		this(strings, key, icon, false);
	}

	public LocalizedRadioButton(Strings strings, String key, Icon icon, boolean selected) {
		super(strings.get(key), icon, selected);
		this.strings = strings;
		this.key = key;
		String tip = strings.get(key + "Tip");
		if (tip != null && tip.length() > 0)
			setToolTipText(new LocalizedString.Basic(strings, key + "Tip"));
		updateLocale(strings.getLocale());
	}
	
	public void updateLocale(Locale l) {
		if(strings == null || key == null) {
			return;
		}		
		strings.setLocale(l);
		setText(strings.get(key));
		if(localizedTooltip != null) {
			localizedTooltip.updateLocale(l);
			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
	}
	
	public void setToolTipText(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		if (tooltip != null)
			super.setToolTipText(tooltip.getLocalizedText());
	}
	
	@Override
	public void setToolTipText(String tooltipKey) {
		if (tooltipKey != null)
			setToolTipText(new LocalizedString.Basic(tooltipKey));
		else {
			localizedTooltip = null;
			super.setToolTipText(null);
		}
	}

	/**
	 * @return the localizedTooltip
	 */
	public LocalizedString getToolTipLocalizedText() {
		return localizedTooltip;
	}
}
