/*
 * A menu item whose label, accelerator, mnemonic and tooltip come from default Strings keys built
 * from one base key: key + "Menu" or key, key + "Shortcut", key + "Mnemonic" and key + "Tip". The
 * static update helpers work on any JMenuItem. An instance calls them through setKey, and through
 * updateLocale, which acts only when the locale differs from the one last applied. Items whose
 * action marks opensDialog get the openDialogSuffix text appended to their label.
 */
package com.t4l.i18n;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class LocalizedMenuItem extends JMenuItem implements Localizable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The platform's menu shortcut modifier, read once when the class loads; every accelerator set
	 * below uses it.
	 */
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	/**
	 * Stays null until the first update with a non-null key, so getLocale can return null.
	 */
	Locale myLocale = null;

	String key;

	String suffix = "";

	public LocalizedMenuItem(String key) {
		this((Action) null, key);
	}

	public LocalizedMenuItem(Action action, String key) {
		super(action);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedMenuItem(Icon icon, String key) {
		// The label set here is replaced at once by updateMenuName, which prefers key + "Menu".
		super(Strings.getDefaultStrings().get(key), icon);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	// note: suffix is only added at set time and re-asserted at update. no
	// reason for suffix to change
	// otherwise.
	public LocalizedMenuItem(String key, String suffix) {
		super(Strings.getDefaultStrings().get(key));
		this.key = key;
		this.suffix = suffix;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public LocalizedMenuItem(String text, int mnemonic, String key) {
		super(text, mnemonic);
		this.key = key;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
		updateMenuItem(this, key, suffix);
	}

	public Locale getLocale() {
		return myLocale;
	}

	public static void updateMenuItem(JMenuItem item, String key, String suffix) {
		updateMenuName(item, key, suffix);
		updateMenuShortcut(item, key);
		updateMenuTooltip(item, key);
	}

	public static void updateMenuTooltip(JMenuItem item, String key) {
		// Only an item that already has a non-empty tooltip gets it replaced; an item with no
		// tooltip never gets one here.
		if (item.getToolTipText() != null && item.getToolTipText().length() > 0) {
			String toolTipText = Strings.getDefaultStrings().get(key + "Tip");
			if (toolTipText != null) {
				item.setToolTipText(toolTipText);
			}
		}
	}

	public static void updateMenuShortcut(JMenuItem item, String key) {

		String shortcutString = Strings.getDefaultStrings().get(
				key + "Shortcut");
		if (shortcutString != null && shortcutString.length() > 0) {
			// An optional leading '*' is skipped and the next character is the key; any further
			// character adds Shift. Example: "*S" gives S with no Shift, while "Sx" gives S with
			// Shift.
			int j = 0;
			if (shortcutString.charAt(0) == '*') {
				j++;
			}
			char shortcutKey = shortcutString.charAt(j);
			// On Windows or Linux, the shortcut character's key code also becomes the mnemonic,
			// but the block below may override it.
			KeyStroke ks = KeyStroke.getKeyStroke(shortcutKey + "");
			if ((OSTricks.usingWindows || OSTricks.usingLinux) && ks != null) {
				int i = ks.getKeyCode();
				item.setMnemonic(i);
			}

			int extraMask = 0;
			// this means if you specify anything after the key letter specifier,
			// you get shift.
			if (shortcutString.length() > j + 1) {
				extraMask = KeyEvent.SHIFT_MASK;
			}

			// JMenu is skipped because Swing menus do not support accelerators.
			if (item instanceof JMenuItem) {
				if (!(item instanceof JMenu)) {
					item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey,
							shortcutKeyMask+extraMask));
				}
			}
		}
		
		// The mnemonic comes from an explicit key + "Mnemonic" value, else from the first
		// character of the item's current text.
		if(OSTricks.usingWindows || OSTricks.usingLinux) {
			KeyStroke ks = null;

			String mnemonic = Strings.getDefaultStrings().get(key + "Mnemonic");
			if (mnemonic != null) {
				ks = KeyStroke.getKeyStroke(mnemonic);
			} else {
				if (item.getText() != null && !("".equals(item.getText()))) {
					ks = KeyStroke.getKeyStroke(item.getText().substring(0, 1));
				}
			}

			if (ks != null) {
				int i = ks.getKeyCode();
				item.setMnemonic(i);
			}


		}

	}

	public static void updateMenuName(JMenuItem item, String key, String suffix) {
		String nameString = Strings.getDefaultStrings().get(key
				+ "Menu");
		// The label falls back from key + "Menu" to key and then to the raw key; setName receives
		// the name without the suffix.
		if (nameString == null)
			nameString = Strings.getDefaultStrings().get(key);
		if (nameString != null) {
			if (suffix != null)
				item.setText(nameString + suffix);
			else
				item.setText(nameString);
			item.setName(nameString);
		} else {
			if (suffix != null)
				item.setText(key + suffix);
			else
				item.setText(key);
			item.setName(key);
		}

		Action action = item.getAction();
		// if the action opens a dialog and the text doesn't have that suffix yet, add it:
		if (action != null && action.getValue("opensDialog") != null && ((Boolean)action.getValue("opensDialog")).booleanValue() == true) {
			String s = item.getText();
			String openDialogSuffix = Strings.getDefaultStrings().get("openDialogSuffix");
			if (!s.endsWith(openDialogSuffix)) {
				s = s + openDialogSuffix;
				item.setText(s);
			}
		}
	}

	public void updateLocale(Locale l) {
		// myLocale records the locale that the default Strings report after the change, not l
		// itself.
		if (key != null && !l.equals(myLocale)) {
			Strings.getDefaultStrings().setLocale(l);
			myLocale = Strings.getDefaultStrings().getLocale();
			updateMenuItem(this, key, suffix);
			return;
		}
	}

	/**
	 * The copy is built again from the action or key, so its text and accelerator come from the
	 * Strings; only the icon and mnemonic are copied, and the suffix is not carried over.
	 */
	public Object clone() throws CloneNotSupportedException {
		Action action = getAction();
		LocalizedMenuItem clone;
		if (action != null) {
			clone = new LocalizedMenuItem(action, key);
		} else {
			clone = new LocalizedMenuItem(key);
		}
		if (getIcon() != null) {
			clone.setIcon(getIcon());
		}
		if (getMnemonic() != -1) {
			clone.setMnemonic(getMnemonic());
		}
		return clone;
	}
}
