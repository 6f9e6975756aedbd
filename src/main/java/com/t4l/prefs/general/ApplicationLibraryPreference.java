/*
 * Builds a settings panel with one check box per media library that the application frame reports,
 * skipping a fixed list of system and online sources. Each box's state is stored in the roaming
 * preferences. Boxes live in a label-sorted set and are laid out in columns by the constructor.
 * load and save then walk that set to read or write one boolean per library key. Unlike the
 * file-chooser variant, the key is stored as given, and the default comes from the frame.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ApplicationLibraryPreference extends Preference
{
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	ApplicationFrame frame;
	/**
	 * Sorted by label through LibraryCheckBox.compareTo, so keys whose labels coincide collapse
	 * into one entry.
	 */
	TreeSet librarySet = new TreeSet();

	class LibraryCheckBox extends JCheckBox implements Comparable
	{
		String key;

		public LibraryCheckBox(String key)
		{
			super(getLocalizedName(key));
			this.key = key;
			setToolTipText(getLocalizedTooltip(key));
		}

		public String getKey()
		{
			return key;
		}

		@Override
		public int compareTo(Object obj)
		{
			String s1 = getText();
			String s2 = ((LibraryCheckBox) obj).getText();
			return s1.compareTo(s2);
		}
	}

	/**
	 * Returns the localized label for a known key; the Pics4Learning key gets a fixed label, and
	 * any other key falls back to the key string itself.
	 */
	public String getLocalizedName(String key)
	{
		if (key.equals(LibraryPanel.KEY_ANIMATIONS))
		{
			return strings.get("prefsAnimLabel");
		}
		if (key.equals(LibraryPanel.KEY_BUTTONS))
		{
			return strings.get("prefsButtonLabel");
		}
		if (key.equals(LibraryPanel.KEY_CLIPART))
		{
			return strings.get("prefsClipArtLabel");
		}
		if (key.equals(LibraryPanel.KEY_PHOTOS))
		{
			return strings.get("prefsPhotosLabel");
		}
		if (key.equals(LibraryPanel.KEY_SOUNDS))
		{
			return strings.get("prefsSoundsLabel");
		}
		if (key.equals(LibraryPanel.KEY_TUTORIALS))
		{
			return strings.get("prefsTutorialLabel");
		}
		if (key.equals(LibraryPanel.KEY_DVCAMERA))
		{
			return strings.get("prefsDVCameraLabel");
		}
		if (key.equals(LibraryPanel.KEY_PICS4LEARNING))
		{
			return "Pics4Learning";
		}
		return key;
	}

	public String getLocalizedTooltip(String key)
	{
		return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}

	boolean showOnlineResources = false;

	public ApplicationLibraryPreference(ApplicationFrame frame)
	{
		super(strings.get("Preference.ApplicationMedia", Application.getApplicationName()), PreferenceGroup.LIBRARY_GROUP);
		this.frame = frame;

		panel = new JPanel(new GridBagLayout());

		// A null key list leaves librarySet empty, so the panel then holds only the trailing
		// filler.
		String[] list = frame.getMediaLibraryKeys();

		if (list != null)
			for (int i = 0; i < list.length; i++)
			{
				// These keys never get a box on this page and are skipped before a check box is
				// built for them.
				if (list[i].equals(LibraryPanel.KEY_IPHOTO)
						|| list[i].equals(LibraryPanel.KEY_ITUNES)
						|| list[i].equals(LibraryPanel.KEY_MYDOCUMENTS)
						|| list[i].equals(LibraryPanel.KEY_MYPICTURES)
						|| list[i].equals(LibraryPanel.KEY_MYVIDEOS)
						|| list[i].equals(LibraryPanel.KEY_MYMUSIC)
						|| list[i].equals(LibraryPanel.KEY_MEDIASERVER)
						|| list[i].equals(LibraryPanel.KEY_CAMERA)
						|| list[i].equals(LibraryPanel.KEY_PICS4LEARNING)
						|| list[i].equals(LibraryPanel.KEY_NETTREKKER))
				{
					continue;
				}
                                LibraryCheckBox lcb = new LibraryCheckBox(list[i]);
                                // The camera entry is built first but added only when
                                // QTMiddleMan.isQTJavaWorking returns true; otherwise it is
                                // dropped.
                                if (list[i].equals(LibraryPanel.KEY_DVCAMERA))
                                {
                                    if(QTMiddleMan.isQTJavaWorking())
                                    {
                                        librarySet.add(lcb);
                                    }
                                }
                                else
                                {
                                    librarySet.add(lcb);
                                }
			}

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0d;
		c.weighty = 0d;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3 , 6);

		// Boxes per column are colSize + 1 because ctr is compared before it is incremented; for
		// example, 7 boxes give colSize 2 (7 × 0.33 = 2.31), so the columns hold 3, 3 and 1.
		int colSize = (int)((double)librarySet.size() * 0.33d);
		Iterator iter = librarySet.iterator();
		LibraryCheckBox b;
		for (int ctr = 0; iter.hasNext();)
		{
			b = (LibraryCheckBox) iter.next();
			panel.add(b, c);
			if (ctr++ == colSize)
			{
				c.gridx++;
				c.gridy = 0;
				ctr = 0;
			}
			else
			{
				c.gridy++;
			}
		}

		// The filler panel to the right absorbs spare space so the boxes stay in the top-left
		// corner.
		c.gridx++;
		c.weightx = 1d;
		c.weighty = 1d;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(), c);
	}

	@Override
	public void load() throws Exception
	{
		for (Iterator iter = librarySet.iterator(); iter.hasNext();)
		{
			LibraryCheckBox b = (LibraryCheckBox) iter.next();
				// Libraries without a stored value take the frame's default state for that key.
				b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState(b.getKey())));
		}
	}

	public boolean save() throws Exception
	{
		for (Iterator iter = librarySet.iterator(); iter.hasNext();)
		{
			LibraryCheckBox b = (LibraryCheckBox) iter.next();
			// Every box is written, changed or not, and the method reports success
			// unconditionally.
			PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
		}
		return true;
	}

	public boolean isDirty()
	{
		return false;
	}

	@Override
	public JPanel getPanel()
	{
		return panel;
	}

	@Override
	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
	}
}
