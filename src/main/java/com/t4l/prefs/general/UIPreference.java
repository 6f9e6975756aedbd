/*
 * Holds the user-interface mode (small screen, standard or touch screen) as the string under
 * "ui.mode" in the roaming preferences, and shows it both as a preference panel and as a menu of
 * check boxes. Every write goes through PreferenceManager.roaming; a static property listener on
 * that store calls fireChangeListeners whenever "ui.mode" changes, so registered listeners such as
 * the menu resync no matter whether the panel's save, the menu or setMode made the change. The
 * panel's combo box positions 0, 1 and 2 stand for small, standard and touch in load, save and
 * isDirty alike.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UIPreference extends Preference {
	
	/**
	 * Registered listeners, each held at most once by addChangeListener; a Vector, so adds and
	 * removes from other threads are synchronized.
	 */
	private static Vector<WeaklyReferencedChangeListener<?>> changeListeners = new Vector<WeaklyReferencedChangeListener<?>>();
	
	public enum Mode {
		smallScreen,standard,touchScreen
	};
	private static final String PREFERENCE_KEY = "ui.mode";
	
	static {
		// Runs once at class load, so the bridge from the preference store to the listeners exists
		// before any menu registers.
		PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(PREFERENCE_KEY)) {
					fireChangeListeners();
				}
			}
		});
	}
	
	/**
	 * Sends each listener a fresh ChangeEvent whose source is the UIPreference class; an exception
	 * from one listener is printed and the loop goes on to the rest.
	 */
	private static void fireChangeListeners() {
		Iterator iterator = changeListeners.iterator();
		while (iterator.hasNext()) {
			ChangeListener l = (ChangeListener)iterator.next();
			try {
				l.stateChanged(new ChangeEvent(UIPreference.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any stored text other than the exact names "smallScreen" or "touchScreen" (an unknown or
	 * misspelled value, say) resolves to standard.
	 */
	public static Mode getMode() {
		String s = PreferenceManager.roaming.getString(PREFERENCE_KEY,"standard");
		if (s == null) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension d = toolkit.getScreenSize();
			if (d.width < 1024 || d.height < 768) {
				return Mode.smallScreen;
			}
		}
		if (s.equals(Mode.smallScreen.toString())) {
			return Mode.smallScreen;
		}
		if (s.equals(Mode.touchScreen.toString())) {
			return Mode.touchScreen;
		}
		return Mode.standard;
	}
	
	public static boolean isSmallScreen() {
		return getMode().equals(Mode.smallScreen);
	}
	
	/**
	 * Duplicates are detected with contains, that is by equals, so adding an equal listener twice
	 * still leaves a single entry and a single notification.
	 */
	public static void addChangeListener(WeaklyReferencedChangeListener<?> l) {
		if (changeListeners.contains(l)) {
			return;
		}
		changeListeners.add(l);
	}
	
	public static void removeChangeListener(WeaklyReferencedChangeListener<?> l) {
		changeListeners.remove(l);
	}
	
	public static boolean isTouchScreen() {
		return getMode().equals(Mode.touchScreen);
	}
	
	public static boolean setMode(Mode mode) {
		return PreferenceManager.roaming.setString(PREFERENCE_KEY, mode.toString());
	}

	/**
	 * Writes the mode only when nothing is stored yet (the lookup with a null default returns
	 * null), so a user's choice is never overwritten; returns false when a value already exists,
	 * otherwise the result of setString.
	 */
	public static boolean setDefaultMode(Mode mode) {
		String existingPref = PreferenceManager.roaming.getString(PREFERENCE_KEY,null);
		if (existingPref == null) {
			return PreferenceManager.roaming.setString(PREFERENCE_KEY, mode.toString());
		}
		return false;
	}
	
	static Strings strings = Strings.getDefaultStrings();		
	JPanel panel;
	
	LocalizedLabel label = new LocalizedLabel("prefsUIModeLabel");
	LocalizedComboBox comboBox = new LocalizedComboBox("prefsUIModeTip");
	LocalizedString smallScreenOption = new LocalizedString.Basic("prefsUIModeSmallScreenOption");
	LocalizedString standardOption = new LocalizedString.Basic("prefsUIModeStandardOption");
	LocalizedString touchScreenOption = new LocalizedString.Basic("prefsUIModeTouchScreenOption");
	
	public UIPreference() {
		super(strings.get("Preference.UI"),PreferenceGroup.ACCESSIBILITY_GROUP);
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		panel.add(label,c);
		c.gridx++;
		c.weightx = 1;
		panel.add(comboBox,c);
		
		// Called with null so the default locale is applied before the panel is shown.
		updatePreferenceLocale(null);
		// The order of these three adds fixes the indices 0 = small, 1 = standard, 2 = touch that
		// load, save and isDirty depend on.
		comboBox.addItem(smallScreenOption);
		comboBox.addItem(standardOption);
		comboBox.addItem(touchScreenOption);
	}
	
	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void load() throws Exception {
		Mode mode = getMode();
		if (mode.equals(Mode.smallScreen)) {
			comboBox.setSelectedIndex(0);
		} else if (mode.equals(Mode.touchScreen)) {
			comboBox.setSelectedIndex(2);
		} else {
			comboBox.setSelectedIndex(1);
		}
	}

	public boolean isDirty() {
		// True when the combo box selection differs from the stored mode, or when the stored
		// string is not an exact Mode name. Index mapping matches save.
		int index = comboBox.getSelectedIndex();
		// An index of -1 (nothing selected) falls into the standard branch, the same as in save.
		Mode selected = index == 0 ? Mode.smallScreen : (index == 2 ? Mode.touchScreen : Mode.standard);
		if (!selected.equals(getMode())) {
			return true;
		}
		return !getMode().toString().equals(PreferenceManager.roaming.getString(PREFERENCE_KEY,"standard"));
	}

	public boolean save() throws Exception {
		Mode mode;
		if (comboBox.getSelectedIndex() == 0) {
			mode = Mode.smallScreen;
		} else if (comboBox.getSelectedIndex() == 2) {
			mode = Mode.touchScreen;
		} else {
			mode = Mode.standard;
		}
		// The store reports the change, so the static listener updates any open mode menus as
		// well; the result of setMode is ignored and save reports true.
		setMode(mode);
		return true;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		if (l == null) {
			l = Locale.getDefault();
		}
		strings.setLocale(l);
		name = strings.get("Preference.UI");
		label.updateLocale(l);
		comboBox.updateLocale(l);
	}

	public static JMenu createMenu() {
		return new UIPreferenceMenu();
	}
	
	/**
	 * Menu with one check box per mode; choosing an item stores that mode, and the resulting
	 * change notification re-selects the items through updateSelectedItem.
	 */
	static class UIPreferenceMenu extends LocalizedMenu {
		private static final long serialVersionUID = 1L;
		LocalizedCheckBoxMenuItem smallItem;
		LocalizedCheckBoxMenuItem standardItem;
		LocalizedCheckBoxMenuItem touchItem;

		/**
		 * One listener shared by all three items, telling them apart by event source; an
		 * unrecognized source changes nothing.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == smallItem) {
					setMode(Mode.smallScreen);
				} else if (e.getSource() == standardItem) {
					setMode(Mode.standard);
				} else if (e.getSource() == touchItem) {
					setMode(Mode.touchScreen);
				}
			}
		};
		
		public UIPreferenceMenu() {
			super("Preferences.uiMode.viewMenu");
			smallItem = new LocalizedCheckBoxMenuItem("Preferences.uiMode.viewMenu.smallScreen");
			standardItem = new LocalizedCheckBoxMenuItem("Preferences.uiMode.viewMenu.standard");
			touchItem = new LocalizedCheckBoxMenuItem("Preferences.uiMode.viewMenu.touchScreen");
			this.add(smallItem);
			this.add(standardItem);
			this.add(touchItem);
			
			smallItem.addActionListener(actionListener);
			standardItem.addActionListener(actionListener);
			touchItem.addActionListener(actionListener);
			
			// updateSelectedItem is invoked by name
			UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<UIPreferenceMenu>(this,"updateSelectedItem"));
			// Sets the initial check state, because the change listener only fires on later
			// changes.
			updateSelectedItem();
		}
		
		/**
		 * Selects exactly one item, the one matching the stored mode, and clears the other two;
		 * the string passed to the listener above must match this method's name.
		 */
		private void updateSelectedItem() {
			Mode m = UIPreference.getMode();
			smallItem.setSelected(m.equals(Mode.smallScreen));
			standardItem.setSelected(m.equals(Mode.standard));
			touchItem.setSelected(m.equals(Mode.touchScreen));
		}
	}
	
}
