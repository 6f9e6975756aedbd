/*
 * A label driven by a LocalizedString for its text and, optionally, another one for its tooltip.
 * setText(LocalizedString) stores the text and, for a basic string whose key + "Tip" has a
 * non-empty value, sets a tooltip for that key. It then calls updateLocale, which translates both
 * and pushes them into the JLabel. The key-and-suffix constructor builds a complex string that
 * appends the suffix after the translated key.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LocalizedLabel extends JLabel implements Localizable {
	LocalizedString localizedTooltip;
	LocalizedString localizedText;
	String suffix;

	public LocalizedLabel() {
	}

	public LocalizedLabel(Icon icon) {
		super(icon);
	}

	public LocalizedLabel(Strings strings, String key) {
		this(new LocalizedString.Basic(strings, key));
	}

	public LocalizedLabel(String key) {
		this(Strings.getDefaultStrings(), key);
	}

	public LocalizedLabel(String key, int horizontalAlignment) {
		this(Strings.getDefaultStrings(), key, horizontalAlignment);
	}
	
	public LocalizedLabel(Strings strings, String key, String suffix) {
		this(new LocalizedString.Complex().append(strings, key).append(suffix));
	}
	
	public LocalizedLabel(Strings strings, String key, int horizontalAlignment) {
		this(new LocalizedString.Basic(strings, key), null, horizontalAlignment);
	}
	
	public LocalizedLabel(String key, Icon icon, int horizontalAlignment) {
		this(new LocalizedString.Basic(Strings.getDefaultStrings(), key), icon, horizontalAlignment);
	}

	public LocalizedLabel(Strings strings, String key, Icon icon, int horizontalAlignment) {
		this(new LocalizedString.Basic(strings, key), icon, horizontalAlignment);
	}
	
	public LocalizedLabel(LocalizedString localizedText) {
		// The current translation is passed to super first; setText(LocalizedString) then stores
		// the string and applies it again.
		super(localizedText.getLocalizedText());
		setText(localizedText);			
	}

	public LocalizedLabel(LocalizedString localizedText, Icon icon, int horizontalAlignment) {
		super(localizedText.getLocalizedText(), icon, horizontalAlignment);
		setText(localizedText);			
	}

	public String getTextKey() {
		if (localizedText instanceof LocalizedString.Basic) 
			return ((LocalizedString.Basic)localizedText).getKey();
		else return null;
	}
	
	public void setText(LocalizedString newText) {
		localizedText = newText;
		if (localizedText instanceof LocalizedString.Basic) {
			LocalizedString.Basic b = (LocalizedString.Basic) localizedText;
			String tipKey = b.getKey() + "Tip";
			// The tip is checked with the static Strings.Get, and the tooltip is built from tipKey
			// alone, whichever Strings set the text uses.
			String tip = Strings.Get(tipKey);
			if (tip == null)
				tip = "";
			// A missing or empty tip leaves any existing tooltip in place.
			if (tip.length() > 0) {
				setToolTipText(new LocalizedString.Basic(tipKey));
			}
		}
		updateLocale(Strings.GetLocale());
	}

	public void updateLocale(Locale l) {
		if(localizedText==null) {
			return;
		}
		localizedText.updateLocale(l);
		// This is JLabel's plain String setter, not the LocalizedString overload, so it does not
		// call updateLocale again.
		setText(localizedText.getLocalizedText());
		if (localizedTooltip != null) {
			localizedTooltip.updateLocale(l);
			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
	}
	
	public void setToolTipText(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		// A null argument clears localizedTooltip but leaves the label's current tooltip text as
		// it was.
		if (tooltip != null)
			super.setToolTipText(tooltip.getLocalizedText());
	}
}
