/*
 * Builds a preferences panel where the user switches built-in media libraries on or off and keeps
 * a list of extra folders. The constructor keeps only library keys whose source is present, turns
 * each into a check box sorted by its label, and lays the boxes out in columns above a scrolling
 * folder list with Delete and Add buttons. load() fills the boxes and the folder list from the
 * roaming preferences, and save() writes them back, replacing every stored folder entry.
 * libraryVector and the list model hold the same paths, and the add, delete and load code updates
 * both.
 */
package com.t4l.prefs.general;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.BetterFile;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * UserLibraryPreference handles user selectable libraries: iTunes, iPhoto,
 * the user's documents, pictures, music and video folders, the camera, and
 * folders added by the user.
 * 
 *  
 */
public class UserLibraryPreference extends Preference {
	/**
	 * Static and shared, so the setLocale call in updatePreferenceLocale changes the strings seen
	 * by every instance of this class.
	 */
	static Strings strings = Strings.getDefaultStrings();
	LocalizedLabel addLibraryLabel = new LocalizedLabel(strings, "prefsAddLibrariesLabel");
	LocalizedButton addLibraryButton = new LocalizedButton(strings, "prefsAdd");
	LocalizedButton deleteLibraryButton = new LocalizedButton(strings, "prefsDelete");
	/**
	 * The add, delete and load code casts getModel() to DefaultListModel, so the model must stay a
	 * DefaultListModel.
	 */
	JList libraryList = new JList(new DefaultListModel());
	/**
	 * save() writes folders from this vector, not from the list model, so any change to one must
	 * also be made to the other.
	 */
	Vector libraryVector = new Vector();		//cache of all of the libraries as given by the user
	JPanel panel;
	
	ApplicationFrame frame;
	
	/**
	 * Keeps the library check boxes, sorted by label
	 */
	TreeSet librarySet = new TreeSet();
	
	/**
	 * LibraryCheckBox is a convience class for maintaining the state of a
	 * checkbox
	 *  
	 */
	class LibraryCheckBox extends JCheckBox implements Comparable {
		String key;

		/**
		 * The label and tooltip are computed once here, so a later locale change does not refresh
		 * them.
		 */
		public LibraryCheckBox(String key) {
			super(getLocalizedName(key));
			this.key = key;
			setToolTipText(getLocalizedTooltip(key));
		}

		public String getKey() {
			return key;
		}
		
		/**
		 * Compares the visible label texts, so the sort order follows the displayed names, not the
		 * keys; an argument of any other type throws ClassCastException.
		 */
		public int compareTo(Object obj) {
			String s1 = getText();
			String s2 = ((LibraryCheckBox)obj).getText();
			return s1.compareTo(s2);
		}
	}
	
	/**
	 * A default list cell renderer that will let the user know if the directory 
	 * referenced is missing or doesn't exist.
	 */
	class LibraryFileRenderer extends DefaultListCellRenderer {
		/**
		 * Both fonts are cached on the first render from the label the superclass returns, and the
		 * italic one is derived from it only once.
		 */
		Font defaultFont = null;
		Font italicFont = null;
		
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			
			// Shows only the last path segment: with separator "/", "/a/b/Music" displays as
			// "Music"; if there is no separator, lastIndexOf gives -1, so substring(0) shows the
			// whole string.
			String path = (String)value;
			int separatorIndex = path.lastIndexOf(File.separator);			
			String displayName = path.substring(separatorIndex+1);

			// Existence is checked on every render, so a folder that disappears gets the missing
			// suffix and italics on the next repaint.
			File file = new BetterFile(value.toString());
			if (!file.exists()) {
				displayName = displayName + " " + strings.get("prefsMissingLibraryResource");
			}
			
			JLabel label = (JLabel)super.getListCellRendererComponent(list, displayName, index, isSelected, cellHasFocus);
			
			if (defaultFont == null) {
				defaultFont = label.getFont();
				italicFont = defaultFont.deriveFont(Font.ITALIC);
			}
			
			if (!file.exists()) {
				label.setFont(italicFont);
			} else {
				label.setFont(defaultFont);
			}			
			return label;
		}		
	}

	/**
	 * Fixed names for iTunes and iPhoto, the folder's own name (replaced by MiscIO's localized
	 * name when that is non-null) for the four system folders, a localized label for the camera,
	 * and otherwise the key itself; a system-folder key whose folder is unset or absent falls
	 * through every test and returns the raw key.
	 */
	public String getLocalizedName(String key) {
		if (key.equals(LibraryPanel.KEY_ITUNES)) return "iTunes";
		if (key.equals(LibraryPanel.KEY_IPHOTO)) return "iPhoto";
		if (key.equals(LibraryPanel.KEY_MYDOCUMENTS) && SystemConfiguration.mydocuments != null) {
			File f = new BetterFile(SystemConfiguration.mydocuments);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) name = localized;
				return name;
			}
		}
		if (key.equals(LibraryPanel.KEY_MYPICTURES) && SystemConfiguration.mypictures != null) {
			File f = new BetterFile(SystemConfiguration.mypictures);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) name = localized;
				return name;
			} 
		} 
		if (key.equals(LibraryPanel.KEY_MYMUSIC) && SystemConfiguration.mymusic != null) {
			File f = new BetterFile(SystemConfiguration.mymusic);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) name = localized;
				return name;
			}
		}
		if (key.equals(LibraryPanel.KEY_MYVIDEOS) && SystemConfiguration.myvideos != null) {
			File f = new BetterFile(SystemConfiguration.myvideos);
			if (f != null && f.exists()) {
				String name = f.getName();
				String localized = MiscIO.getLocalizedName(name);
				if (localized != null) name = localized;
				return name;
			}
		}
			
		if (key.equals(LibraryPanel.KEY_CAMERA)) return strings.get("prefsCameraLabel");
		return key;
	}
	
	/**
	 * The display name is passed as the argument to the localized tooltip template, so the tooltip
	 * matches the check box label.
	 */
	public String getLocalizedTooltip(String key) {
		return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}
	
	public UserLibraryPreference(ApplicationFrame frame) {
		super(strings.get("Preference.UserMedia"), PreferenceGroup.LIBRARY_GROUP);
		this.frame = frame;
		this.panel = new JPanel(new GridBagLayout());

		// A null array gives no check boxes; iPhoto and iTunes keys need their application
		// available, folder keys need an existing folder, camera is always kept, and any other key
		// is dropped.
		String list[] = frame.getMediaLibraryKeys();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if ((list[i].equals(LibraryPanel.KEY_IPHOTO) && IPhotoUtilities.isIPhotoAvailable()) ||
					(list[i].equals(LibraryPanel.KEY_ITUNES) && ITunesUtilities.isITunesAvailable()) ||
					(list[i].equals(LibraryPanel.KEY_MYDOCUMENTS) && SystemConfiguration.mydocuments != null && new BetterFile(SystemConfiguration.mydocuments).exists()) ||
					(list[i].equals(LibraryPanel.KEY_MYPICTURES) && SystemConfiguration.mypictures != null && new BetterFile(SystemConfiguration.mypictures).exists()) ||
					(list[i].equals(LibraryPanel.KEY_MYMUSIC) && SystemConfiguration.mymusic != null && new BetterFile(SystemConfiguration.mymusic).exists()) ||
					(list[i].equals(LibraryPanel.KEY_MYVIDEOS) && SystemConfiguration.myvideos != null && new BetterFile(SystemConfiguration.myvideos).exists()) ||
					list[i].equals(LibraryPanel.KEY_CAMERA)) {
						LibraryCheckBox lcb = new LibraryCheckBox(list[i]);
						librarySet.add(lcb);
				}
				
			}
		}
		
		libraryList.setValueIsAdjusting(true);
		libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		LibraryFileRenderer myListCellRenderer = new LibraryFileRenderer();
		libraryList.setCellRenderer(myListCellRenderer);
		
		
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));

		addLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null result, from a cancelled dialog, throws UserCancelledException before
				// either collection changes; no duplicate check is made here, so the same folder
				// can be listed twice.
				File file = MiscFileDialog.openFolderDialog(null, addLibraryButton, null);
				
				if (file == null) {
					throw new UserCancelledException();
				}
				libraryVector.add(file.getAbsolutePath());
				DefaultListModel model = (DefaultListModel)libraryList.getModel();
				model.addElement(file.getAbsolutePath());				
			}
		});
		deleteLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removes only the first matching entry from each collection; with no selection
				// the value is null and neither collection changes.
				Object obj = libraryList.getSelectedValue();
				String selected = (String)obj;
				libraryVector.remove(selected);
				DefaultListModel model = (DefaultListModel)libraryList.getModel();
				model.removeElement(obj);
			}
		});
		
		libraryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Delete is enabled only while a row is selected; load() also disables it before
				// refilling the list.
				deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);				
			}		
		});
		
		libraryList.setVisibleRowCount(5);
		JScrollPane scrollingList = new JScrollPane(libraryList);
		scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);		
		// A preferred width of 5 keeps long paths from widening the panel; the fill and weight set
		// below stretch the list to the width that is available.
		scrollingList.setPreferredSize(new Dimension(5, scrollingList.getPreferredSize().height));
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3, 6);
		
		int setSize = librarySet.size();
		Iterator i = librarySet.iterator();
		LibraryCheckBox b;
		int count = 0;
		int row = 1;
		while (i.hasNext()) {
			b = (LibraryCheckBox)i.next();			
			panel.add(b, c);
			
			// Wraps to a new column after threshold + 1 boxes, where threshold = (int)(size*0.33):
			// 7 boxes give threshold 2 and columns of 3, 3 and 1; 3 boxes give threshold 0, so
			// each box gets its own column at gridy 0.
			if (count++ == (int)(setSize*0.33)) {
				c.gridx++;
				c.gridy = 0;
				count = 0;
			} else {				
				c.gridy++;	//move the next checkbox down a row
				// row counts every placement that does not wrap, across all columns, so it can
				// exceed the tallest column (7 boxes end with row 6); the grid rows in between
				// hold nothing and take no space.
				row++;
			}
		}
		
		//now on to the addLibraryLabel and library list
		c.gridy = row+1;
		c.gridx = 0;
		// Lets the label and the components below it span three grid columns, matching the columns
		// of check boxes above.
		c.gridwidth = 3;
		c.insets = new Insets(3, 3, 3, 3);
		panel.add(addLibraryLabel, c);
		
		c.insets = new Insets(3, 6, 3, 6);
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		// The scrolling list is the only component with weight, so it takes all extra width and
		// height when the panel is resized.
		c.weighty = 1.0;
		panel.add(scrollingList, c);
				
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		// One row with any number of columns, so the Delete and Add buttons get equal widths.
		JPanel cpanel = new JPanel(new GridLayout(1, 0, 3, 3));
		cpanel.add(deleteLibraryButton);
		cpanel.add(addLibraryButton);
		
		panel.add(cpanel, c);
	}

	/*
	 * @see Preference#load()
	 */
	public void load() throws Exception {
		Iterator i = librarySet.iterator();
		LibraryCheckBox b;
		while (i.hasNext()) {
			b = (LibraryCheckBox)i.next();
			// Each box is read from the roaming boolean stored under its key, falling back to the
			// frame's default state for that key.
			b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState(b.getKey())));
		}
		
		//now load in the user supplied library paths
		deleteLibraryButton.setEnabled(false);
		// Both collections are emptied first so that calling load() again does not stack entries
		// on top of old ones.
		libraryVector.clear();
		DefaultListModel model = (DefaultListModel)libraryList.getModel();
		model.removeAllElements();
		// Entries in this family are keyed KEY_DIRECTORIES + "." + path and hold the path as their
		// value; Properties gives no fixed key order, so the list order after loading can differ
		// from the order it was saved in.
		Properties props = PreferenceManager.roaming.getFamily(LibraryPanel.KEY_DIRECTORIES);
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = props.getProperty(key);			
			key = key.substring(LibraryPanel.KEY_DIRECTORIES.length()+1);	//remove the common key value, too
			File file = new BetterFile(value);
			// Paths are made absolute before the duplicate check, so a relative and an absolute
			// form of the same folder are listed only once.
			value = file.getAbsolutePath();
			if (!libraryVector.contains(value)) {		//filter out duplicates
				libraryVector.add(value);
				model.addElement(value);
			}
		}
	}

	/*
	 * @see Preference#save()
	 */
	public boolean save() throws Exception {
		//first, save all of the library default states
		Iterator i = librarySet.iterator();
		LibraryCheckBox b;
		while (i.hasNext()) {
			b = (LibraryCheckBox)i.next();
			PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
		}
		//now save all of the users user supplied libraries 
		PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
		// The family was deleted first so that folders removed in the panel do not stay stored;
		// each path is saved under KEY_DIRECTORIES + "." + path, so duplicate entries collapse
		// into one key.
		Enumeration e = libraryVector.elements();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + "." + key, key);
		}
		return true;
	}

	/*
	 * @see Preference#isDirty()
	 */
	public boolean isDirty() {
		return false;
	}

	/**
	 * @see com.t4l.prefs.Preference#getPanel()
	 */
	public JPanel getPanel() {
		// Returns the one panel built in the constructor, the same instance on every call.
		return this.panel;
	}

	public void updatePreferenceLocale(Locale l) {
		// Only the label and the two buttons are refreshed here; check box texts keep their old
		// locale, while the missing-folder suffix, read from strings on each render, follows the
		// new locale on the next repaint.
		strings.setLocale(l);
		addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
		addLibraryButton.setText(strings.get("prefsAdd"));
		deleteLibraryButton.setText(strings.get("prefsDelete"));
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
	}
}
