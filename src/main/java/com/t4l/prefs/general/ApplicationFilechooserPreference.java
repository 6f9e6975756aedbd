/*
 * Builds a settings panel of check boxes for a fixed set of media libraries and stores each box's
 * checked state. The set is backgrounds, photos and activities, plus the camera library when
 * QTMiddleMan.isQTJavaWorking returns true. The constructor fills librarySet, which sorts the
 * boxes alphabetically by label, then lays them out top to bottom in columns. load copies stored
 * values into the boxes and save writes them back. Both walk librarySet and use keys derived
 * through NovelLibraryPanel.getNovelKey.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.novel.NovelLibraryPanel;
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

public class ApplicationFilechooserPreference extends Preference
{
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	ApplicationFrame frame;
	/**
	 * Sorted set of LibraryCheckBox whose ordering comes from compareTo, so two boxes with the
	 * same label count as one and the second add is ignored.
	 */
	TreeSet librarySet = new TreeSet();

	/**
	 * Check box that keeps the library key it stands for, separate from its localized label.
	 */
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

		/**
		 * Orders by visible label text rather than by key, so the panel lists libraries
		 * alphabetically in the current locale.
		 */
		@Override
		public int compareTo(Object obj)
		{
			String s1 = getText();
			String s2 = ((LibraryCheckBox) obj).getText();
			return s1.compareTo(s2);
		}
	}

	/**
	 * Maps a library key to its localized label; a key not matched here is shown as the raw key
	 * itself.
	 */
	public String getLocalizedName(String key)
	{
		if (key.equals(LibraryPanel.KEY_ANIMATIONS))
		{
			return strings.get("prefsAnimLabel");
		}
		if (key.equals(LibraryPanel.KEY_PHOTOS))
		{
			return strings.get("prefsPhotosLabel");
		}
		if (key.equals(LibraryPanel.KEY_TUTORIALS))
		{
			return strings.get("prefsTutorialLabel");
		}
		if (key.equals(LibraryPanel.KEY_BACKGROUNDS))
		{
			return strings.get("prefsBackgroundLabel");
		}
		if (key.equals(LibraryPanel.KEY_DVCAMERA))
		{
			return strings.get("prefsDVCameraLabel");
		}
		if (key.equals(LibraryPanel.KEY_TEMPLATES))
		{
			return strings.get("prefsTemplatesLabel");
		}
                if(key.equals(LibraryPanel.KEY_ACTIVITIES))
                {
                    return strings.get("prefsActivitiesLabel");
                }
		return key;
	}

	/**
	 * The tooltip is a formatted string with the localized library name substituted in.
	 */
	public String getLocalizedTooltip(String key)
	{
		return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}

	boolean showOnlineResources = false;

	public ApplicationFilechooserPreference(ApplicationFrame frame)
	{
		super(strings.get("Preference.ApplicationMedia", Application.getApplicationName()), PreferenceGroup.FILECHOOSER_GROUP);
		this.frame = frame;

		panel = new JPanel(new GridBagLayout());

		frame.getMediaLibraryKeys();

		// Only the libraries that this application normally looks at are offered.
                librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_BACKGROUNDS));
                if (QTMiddleMan.isQTJavaWorking())
                {
                    librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_DVCAMERA));
                }
                librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_PHOTOS));
                librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_ACTIVITIES));

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0d;
		c.weighty = 0d;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3 , 6);

		// Each column holds colSize + 1 boxes because ctr is compared before it is incremented:
		// with 4 boxes colSize is 1 (4 × 0.33 = 1.32), giving columns of 2 and 2, and with 3 boxes
		// colSize is 0, so each box gets its own column.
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

		// A filler panel in the next column takes all extra width and height, which keeps the
		// check boxes packed in the top-left corner.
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
			// Libraries with no stored value default to checked.
			b.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), true));
		}
	}

	public boolean save() throws Exception
	{
		for (Iterator iter = librarySet.iterator(); iter.hasNext();)
		{
			LibraryCheckBox b = (LibraryCheckBox) iter.next();
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), b.isSelected());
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
