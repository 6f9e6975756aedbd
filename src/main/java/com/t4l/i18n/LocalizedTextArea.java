package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JTextArea;

/** A LocalizedTextArea is a JTextArea that retrieves and
    displays a message according to the current Locale.

    When a LocalizedString is passed in, that LocalizedString
    is used to provide text whenever asked.

    When just a string key is passed in, a LocalizedString
    is automatically constructed.
**/

public class LocalizedTextArea extends JTextArea implements Localizable
{
    private static final long serialVersionUID = 1L;
    LocalizedString localizedString;
    LocalizedString localizedToolTip;

    public LocalizedTextArea(String key){
        this(new LocalizedString.Basic(key));
    }

    /**
     * No LocalizedString is kept, so locale updates leave the text alone and the tool tip is
     * cleared to "".
     */
    public LocalizedTextArea(int rows, int columns){
    	super(rows, columns);
    }

    public LocalizedTextArea(String key, int rows, int columns){
    	this(new LocalizedString.Basic(key), rows, columns);
    }
    
    public LocalizedTextArea(LocalizedString string, int rows, int columns){
    	// The superclass is seeded with the text, then setText(LocalizedString) also looks for a
    	// "Tip" key and applies the tool tip.
    	super(string.getLocalizedText(), rows, columns);
    	this.setText(string);
    }

    /** This constructor should be used even when the string
        is known to be trivial; it ensures that this text area
        will change its displayed text when the current
        Locale changes.
    **/
    public LocalizedTextArea(LocalizedString localizedString){
        // This constructor sets the field directly, so no "Tip" tool tip is looked up.
        super(localizedString.getLocalizedText());
        this.localizedString = localizedString;
    }

    /** If this text area was constructed with a simple LocalizedString.Basic, then
        getKey() will return its underlying key; otherwise, this will return null.
    **/
    public String getKey(){
        if (this.localizedString == null)
            return null;
        if (this.localizedString instanceof LocalizedString.Basic){
            LocalizedString.Basic b = (LocalizedString.Basic) localizedString;
            return b.key;
        }
        return null;
    }

    public void setText(LocalizedString newText){
        this.localizedString = newText;
        String key = getKey();
        if (key != null)
        {
            // For example key "Save" looks up "SaveTip"; when that lookup falls back to the key
            // itself, no tip is set.
            String tipKey = key + "Tip";
            LocalizedString tip = new LocalizedString.Basic(tipKey);
            if (! tipKey.equals(tip.getLocalizedText()))
            {
                this.setToolTip(tip);
            }
        }
        // Passing null means updateLocale() uses Locale.getDefault().
        this.updateLocale(null);
    }

    /** It is possible to set an arbitrary LocalizedString as the tip.  Tips are normally
        set as the name(TextKey) + "Tip" when setText(LocalizedString) is called.
    **/
    public void setToolTip(LocalizedString newTip){
        this.localizedToolTip = newTip;
        this.updateLocale(null);
    }


 

    //------------
    // Localizable
    //------------

    public void updateLocale(Locale l){
        // A null locale is replaced by the JVM default locale before it reaches the strings.
        if (l == null)
            l = Locale.getDefault();
        this.updateText(l);
        this.updateToolTip(l);
    }

    private void updateText(Locale l){
        if (this.localizedString == null)
            return;
        this.localizedString.updateLocale(l);
        // Passes a plain String, so this calls JTextArea.setText and not setText(LocalizedString),
        // which avoids recursion.
        this.setText(this.localizedString.getLocalizedText());
    }

    private void updateToolTip(Locale l){
        if (this.localizedToolTip == null){
            // With no localized tip, any earlier tip text is cleared to "".
            this.setToolTipText("");
            return;
        }
        this.localizedToolTip.updateLocale(l);
        this.setToolTipText(this.localizedToolTip.getLocalizedText());
    }

}
