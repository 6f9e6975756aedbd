package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/** A LocalizedToggleButton is a JToggleButton that retrieves and
    displays a message according to the current Locale.

    When a LocalizedString.Basic is passed in, its key
    is examined for a potential tool-tip (by appending
    "Tip" after the key.  This puts the onus on the
    programmer to provide key-based tips, but it has
    many advantages for internationalization and
    maintenance.
**/

public class LocalizedToggleButton extends JToggleButton implements Localizable
{
    LocalizedString localizedString;
    LocalizedString localizedTooltip;

    public LocalizedToggleButton(Strings strings, String key)
    {
        this(new LocalizedString.Basic(strings, key), null);
    }

    public LocalizedToggleButton(String key)
    {
        this(new LocalizedString.Basic(key));
    }

    public LocalizedToggleButton(LocalizedString localizedString, Icon icon)
    {
        // A null string is allowed, for an icon-only button, and gives null button text.
        super(localizedString == null ? null : localizedString.getLocalizedText(), icon);
        this.localizedString = localizedString;
        if (localizedString instanceof LocalizedString.Basic)
        {
            String key = ((LocalizedString.Basic)localizedString).getKey();
            // For example key "Bold" looks up "BoldTip" in the default strings, not in the
            // button's own strings table.
            String tipKey = key + "Tip";
            LocalizedString.Basic tooltipKey = new LocalizedString.Basic(tipKey);
            // an unresolved key falls back to the key itself, so only real tips are used
            if (tooltipKey.getLocalizedText() != null && tooltipKey.getLocalizedText().length() > 0
                    && !tipKey.equals(tooltipKey.getLocalizedText()))
                this.setToolTipText(tooltipKey);
        }
    }

    public LocalizedToggleButton(LocalizedString localizedString)
    {
        this(localizedString, null);
    }

    public LocalizedToggleButton(Icon icon)
    {
    	this(null, icon);
    }


    /**
     * Passing null stores null but keeps the tool tip text already shown.
     */
    public void setToolTipText(LocalizedString tooltip){
        this.localizedTooltip = tooltip;
        if (tooltip != null)
            super.setToolTipText(tooltip.getLocalizedText());
    }

 	public void setText(LocalizedString newText){
    	this.localizedString = newText;
    	if (newText != null)
    		super.setText(newText.getLocalizedText());
    }

    //------------
    // Localizable
    //------------
    public void updateLocale(Locale l)
    {
        // A null locale is forwarded as is; what it means is left to each LocalizedString.
        if (this.localizedString != null)
        {
            this.localizedString.updateLocale(l);
            // Passes a plain String, so this calls JToggleButton.setText, not the LocalizedString
            // overload.
            this.setText(this.localizedString.getLocalizedText());
        }
        if (this.localizedTooltip != null){
            this.localizedTooltip.updateLocale(l);
            // Passes a plain String, so the JComponent overload runs and localizedTooltip is kept.
            this.setToolTipText(localizedTooltip.getLocalizedText());
        }
    }
}
