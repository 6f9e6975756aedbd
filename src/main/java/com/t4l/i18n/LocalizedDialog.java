/*
 * A dialog whose title comes from a Strings set. The constructor uses the key titleKey + "." +
 * application name when that key has a value, else plain titleKey. updateLocale sets the locale on
 * the Strings and reloads the title from the chosen key.
 */
package com.t4l.i18n;

import com.t4l.Application;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.util.Locale;

import javax.swing.JDialog;

public class LocalizedDialog extends JDialog implements Localizable {
	Strings strings;
	String key;
	
	public LocalizedDialog(Frame owner, Strings strings, String titleKey, boolean modal) {
		super(owner, modal);
		// The "verbose" roaming preference only controls console tracing of which title key is
		// used.
		boolean output = PreferenceManager.roaming.getBoolean("verbose", false);
		if(output) {
			System.out.println("localized dialog: "+titleKey);						
		}
		this.strings = strings;
		if(strings.get(titleKey+"."+Application.getApplicationName())!=null) {
			if(output) {
				System.out.println("Switching!");						
			}
			key = titleKey+"."+Application.getApplicationName();
		} else {
			key = titleKey;
		}
		updateLocale(strings.getLocale());
	}

	public void updateLocale(Locale l) {
		if(strings == null) {
			return;
		}		
		strings.setLocale(l);
		if(key!=null) {
			setTitle(strings.get(key));			
		}
	}
}
