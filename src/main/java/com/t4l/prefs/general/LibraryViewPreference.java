/*
 * Keeps a library view choice (list, icon or a UI-chosen default) in the roaming preferences and
 * gives a label and three-item combo box for editing it. getMode(Mode) resolves uiDefault to list
 * on a small screen and to icon otherwise, and getMode() applies it to the stored value. A static
 * lastMode and listener list are shared by all instances: roaming changes to this key and UI
 * preference changes both call checkForChange, which notifies listeners only when the resolved
 * mode differs from lastMode. load, isDirty and save translate between combo indexes and the
 * stored string, and setMode lets other code write the value directly.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class LibraryViewPreference extends Preference
{
	/** This is the key under which the library view is stored in the preferences */
	public static final String PREFERENCE_KEY = "libraryView";
	
	public static enum Mode {
		uiDefault,
		list,
		icon,
	};

	/**
	 * Static and shared, so a locale change through any instance affects them all.
	 */
	static Strings strings = Strings.getDefaultStrings();

	JPanel panel;
	LocalizedComboBox comboBox = new LocalizedComboBox();
	LocalizedLabel label = new LocalizedLabel( "prefsLibraryViewLabel" );
	
	public LibraryViewPreference()
	{
		super( strings.get( "Preference.LibraryView" ), PreferenceGroup.ACCESSIBILITY_GROUP );

		comboBox.setToolTipText( new LocalizedString.Basic( "Preference.libraryViewTip" ) );

		panel = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		panel.add( label, c );
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add( comboBox, c );
		
		// Item order must match load and getDisplayedMode: 0 default, 1 list, 2 icon.
		comboBox.addItem( new LocalizedString.Basic( "LibraryViewPreference.defaultLabel" ) );
		comboBox.addItem( new LocalizedString.Basic( "LibraryViewPreference.listLabel" ) );
		comboBox.addItem( new LocalizedString.Basic( "LibraryViewPreference.iconLabel" ) );

		PreferenceManager.roaming.addPropertyChangeListener( new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent e )
			{
				if ( e.getPropertyName().equals( PREFERENCE_KEY ) )
				{
					checkForChange();
				}
			}
		} );
		
		// Screen size is read from the UI preference, so a UI change can flip a uiDefault setting
		// between list and icon without the stored string changing.
		UIPreference.addChangeListener( new BasicWeaklyReferencedChangeListener<LibraryViewPreference>( this, "checkForChange" ) );
		// lastMode starts null, so this first call always fires listeners and records the current
		// mode.
		checkForChange();
	}

	private static void checkForChange()
	{
		final Mode currentMode = getMode();
		// Example: the stored value is uiDefault and the screen becomes small, so the resolved
		// mode goes from icon to list and listeners fire; a repeat with the same result fires
		// nothing.
		if ((lastMode == null) || !lastMode.equals( currentMode ))
		{
			fireChangeListeners();
		}
		lastMode = currentMode;
	}
	/** Used to track changes in the effective mode */
	private static Mode lastMode = null;
	
	public JPanel getPanel()
	{
		return panel;
	}

	/**
	 * Duplicate adds are ignored through equals; removal of an absent listener does nothing.
	 */
	protected static Vector<WeaklyReferencedChangeListener<?>> changeListeners = new Vector<WeaklyReferencedChangeListener<?>>();
	public static void addChangeListener(WeaklyReferencedChangeListener<?> l)
	{
		if (changeListeners.contains( l ))
		{
			return;
		}
		changeListeners.add( l );
	}
	public static void removeChangeListener(WeaklyReferencedChangeListener<?> l)
	{
		changeListeners.remove( l );
	}
	protected static void fireChangeListeners()
	{
		// A failing listener has its exception printed and does not stop the others.
		for (final WeaklyReferencedChangeListener<?> l : changeListeners)
		{
			try {
				l.stateChanged( new ChangeEvent( LibraryViewPreference.class ) );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** @return The currently selected mode, with uiDefault resolved to list or icon. */
	public static Mode getMode()
	{
		Mode mode = getExactMode();
		return getMode( mode );
	}

	/** Given an intended mode, returns what that mode would be */
	public static Mode getMode( Mode inputMode )
	{
		// Example: a uiDefault input on a small screen gives list, and on a larger one gives icon.
		// list and icon pass through unchanged.
		if (inputMode.equals( Mode.uiDefault ))
		{
			inputMode = UIPreference.isSmallScreen() ? Mode.list : Mode.icon;
		}
		return inputMode;
	}
	
	/** Get exact mode as the user set it. */
	public static Mode getExactMode()
	{
		// Any stored string other than icon or list, including a missing key, reads as uiDefault.
		String s = PreferenceManager.roaming.getString( PREFERENCE_KEY, "uiDefault" );
		if (s.equals( Mode.icon.toString() ))
		{
			return Mode.icon;
		}
		else if (s.equals( Mode.list.toString() ))
		{
			return Mode.list;
		}
		else
		{
			return Mode.uiDefault;
		}
	}

	public void load() throws Exception
	{
		// Selects by the exact stored mode, so uiDefault shows the default item rather than the
		// mode it resolves to.
		Mode mode = getExactMode();
		
		if (mode.equals( Mode.uiDefault ))
		{
			comboBox.setSelectedIndex( 0 );
		}
		else if (mode.equals( Mode.list ))
		{
			comboBox.setSelectedIndex( 1 );
		}
		else if (mode.equals( Mode.icon ))
		{
			comboBox.setSelectedIndex( 2 );
		}
	}
	
	public boolean isDirty()
	{
		// Exact modes are compared, so choosing list when the default already resolves to list
		// still marks the preference dirty.
		Mode current = getExactMode();
		Mode displayed = getDisplayedMode();
		
		return !current.equals( displayed );
	}

	private Mode getDisplayedMode()
	{
		if (comboBox.getSelectedIndex() == 1)
		{
			return Mode.list;
		}
		else if (comboBox.getSelectedIndex() == 2)
		{
			return Mode.icon;
		}
		else
		{
			return Mode.uiDefault;
		}
	}

	public boolean save() throws Exception
	{
		Mode m = getDisplayedMode();
		setMode( m );
		return true;
	}

	public static void setMode( Mode m )
	{
		// Stores the constant's name, which getExactMode reads back by comparing against toString.
		PreferenceManager.roaming.setString( PREFERENCE_KEY, m.toString() );
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale( l );
		this.name = strings.get( "Preference.LibraryView" );
		label.updateLocale( l );
		comboBox.updateLocale( l );
	}
}
