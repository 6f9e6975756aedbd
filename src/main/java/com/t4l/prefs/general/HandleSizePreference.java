/*
 * Keeps a handle-size choice in the roaming preferences and gives a panel with a label and a
 * four-item combo box for editing it. The stored string becomes a Mode. getMode resolves uiDefault
 * to medium on a touch screen and to small otherwise, and getInt, getObject and getFloat use that
 * resolved mode to pick one of three entries from a caller's array. A static lastMode and a static
 * listener list are shared by every instance. When the roaming key or the UI preference changes,
 * checkForChange recomputes the resolved mode and notifies listeners only if it differs from
 * lastMode.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedComboBox;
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class HandleSizePreference extends Preference
{
	/** This is the key under which the handle size is stored in the preferences */
	public static final String PREFERENCE_KEY = "handleSize";
	
	/**
	 * Stored as the constant's name through toString, so renaming a constant leaves old stored
	 * values falling back to uiDefault.
	 */
	public static enum Mode {
		uiDefault,
		small,
		medium,
		large,
	};

	/**
	 * Static and shared, so updatePreferenceLocale on any instance changes the locale every
	 * instance reads from.
	 */
	static Strings strings = Strings.getDefaultStrings();

	JPanel panel;
	LocalizedComboBox comboBox = new LocalizedComboBox();
	JLabel label = new JLabel( strings.get( "prefsHandleSize" ) );
	
	public HandleSizePreference()
	{
		super( strings.get( "Preference.HandleSize" ), PreferenceGroup.ACCESSIBILITY_GROUP );

		comboBox.setToolTipText( new LocalizedString.Basic( "prefsHandleSizeTooltip" ) );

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
		
		// Item order must match the index mapping in load and getDisplayedMode: 0 default, 1
		// small, 2 medium, 3 large.
		comboBox.addItem( new LocalizedString.Basic( "HandleSizePreference.defaultLabel" ) );
		comboBox.addItem( new LocalizedString.Basic( "HandleSizePreference.smallLabel" ) );
		comboBox.addItem( new LocalizedString.Basic( "HandleSizePreference.mediumLabel" ) );
		comboBox.addItem( new LocalizedString.Basic( "HandleSizePreference.largeLabel" ) );

		// Added once per constructed instance and filtered by key, so changes to other roaming
		// keys are ignored.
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
		
		// The UI mode can change the resolved mode while the stored string stays uiDefault, so a
		// UI change must also trigger a re-check.
		UIPreference.addChangeListener( new BasicWeaklyReferencedChangeListener<HandleSizePreference>( this, "checkForChange" ) );
		// On the first call lastMode is still null, so listeners fire once and lastMode is seeded.
		checkForChange();
	}

	private static void checkForChange()
	{
		final Mode currentMode = getMode();
		// Example: the stored value is uiDefault and the UI switches to touch screen, so the
		// resolved mode goes from small to medium and listeners fire; storing small while not on a
		// touch screen leaves the resolved mode at small and fires nothing.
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
	 * contains uses equals, so adding a listener equal to one already present is a no-op.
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
		// Each listener gets its own ChangeEvent whose source is the class. An exception from one
		// listener is printed and the loop goes on to the rest.
		for (final WeaklyReferencedChangeListener<?> l : changeListeners)
		{
			try {
				l.stateChanged( new ChangeEvent( HandleSizePreference.class ) );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** @return The currently selected mode, lowest supported will be small. */
	public static Mode getMode()
	{
		Mode mode = getExactMode();
		
		// Only uiDefault depends on the UI mode; an explicit choice is returned as stored.
		if (mode.equals( Mode.uiDefault ))
		{
			if (UIPreference.getMode() == UIPreference.Mode.touchScreen)
			{
				return Mode.medium;
			} 
			return Mode.small;
		}
		else
		{
			return mode;
		}
	}

	/** Gets int value specified by current mode */
	public static int getInt( final int[] array )
	{
		// The array must hold at least three entries, ordered small, medium, large. Example: {8,
		// 12, 16} with uiDefault on a touch screen resolves to medium and returns 12. The default
		// branch throws for uiDefault, which getMode resolves away.
		final HandleSizePreference.Mode mode = HandleSizePreference.getMode();
		
		switch (mode)
		{
			case small:
				return array[ 0 ];
			case medium:
				return array[ 1 ];
			case large:
				return array[ 2 ];
			default:
				throw new RuntimeException();
		}
	}

	/** Gets Object value specified by current mode */
	public static Object getObject( final Object[] array )
	{
		final HandleSizePreference.Mode mode = HandleSizePreference.getMode();
		
		switch (mode)
		{
			case small:
				return array[ 0 ];
			case medium:
				return array[ 1 ];
			case large:
				return array[ 2 ];
			default:
				throw new RuntimeException();
		}
	}

	/** Gets float value specified by current mode */
	public static float getFloat( final float[] array )
	{
		final HandleSizePreference.Mode mode = HandleSizePreference.getMode();
		
		switch (mode)
		{
			case small:
				return array[ 0 ];
			case medium:
				return array[ 1 ];
			case large:
				return array[ 2 ];
			default:
				throw new RuntimeException();
		}
	}
	
	/** Get exact mode as the user set it. */
	private static Mode getExactMode()
	{
		// A missing key or any string that is not small, medium or large reads as uiDefault.
		String s = PreferenceManager.roaming.getString( PREFERENCE_KEY, "uiDefault" );
		if (s.equals( Mode.small.toString() ))
		{
			return Mode.small;
		}
		else if (s.equals( Mode.medium.toString() ))
		{
			return Mode.medium;
		}
		else if (s.equals( Mode.large.toString() ))
		{
			return Mode.large;
		}
		else
		{
			return Mode.uiDefault;
		}
	}

	public void load() throws Exception
	{
		// Uses the exact stored mode, not the resolved one, so a default setting selects the
		// default item even when it acts as small.
		Mode mode = getExactMode();
		
		if (mode.equals( Mode.uiDefault ))
		{
			comboBox.setSelectedIndex( 0 );
		}
		else if (mode.equals( Mode.small ))
		{
			comboBox.setSelectedIndex( 1 );
		}
		else if (mode.equals( Mode.medium ))
		{
			comboBox.setSelectedIndex( 2 );
		}
		else if (mode.equals( Mode.large ))
		{
			comboBox.setSelectedIndex( 3 );
		}
	}
	
	public boolean isDirty()
	{
		// Compares exact modes, so picking small while the default already resolves to small still
		// counts as a change.
		Mode current = getExactMode();
		Mode displayed = getDisplayedMode();
		
		return !current.equals( displayed );
	}

	private Mode getDisplayedMode()
	{
		if (comboBox.getSelectedIndex() == 1)
		{
			return Mode.small;
		}
		else if (comboBox.getSelectedIndex() == 2)
		{
			return Mode.medium;
		}
		else if (comboBox.getSelectedIndex() == 3)
		{
			return Mode.large;
		}
		else
		{
			return Mode.uiDefault;
		}
	}

	public boolean save() throws Exception
	{
		Mode m = getDisplayedMode();
		// Writes the constant's name. The roaming listener then runs checkForChange whenever the
		// manager reports this key.
		PreferenceManager.roaming.setString( PREFERENCE_KEY, m.toString() );
		return true;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale( l );
		// name is inherited from Preference; it is reset so the preference's title follows the new
		// locale.
		this.name = strings.get( "Preference.HandleSize" );
		this.label.setText( strings.get( "prefsHandleSize" ) );
		comboBox.updateLocale( l );
	}
}
