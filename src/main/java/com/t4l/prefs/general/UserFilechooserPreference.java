/*
 * Builds the panel where the user picks which built-in media sources to show and keeps a list of
 * extra folders. The constructor creates check boxes for the sources available on this system,
 * sorted into a TreeSet by their display text, and lays them out in columns above the folder list
 * and its Add/Delete buttons. load copies the stored flags and folder paths from
 * PreferenceManager.roaming into the widgets, and save writes the check box states back and
 * rebuilds the stored folder family from libraryVector. libraryVector and the list model hold the
 * same paths and are changed together by the buttons and by load.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.novel.NovelLibraryPanel;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserFilechooserPreference extends Preference {

	static Strings strings = Strings.getDefaultStrings();
	
	LocalizedLabel addLibraryLabel = new LocalizedLabel(strings,"prefsAddLibrariesLabel");
	LocalizedButton addLibraryButton = new LocalizedButton(strings,"prefsAdd");
	LocalizedButton deleteLibraryButton = new LocalizedButton(strings,"prefsDelete");
	/**
	 * The list model holds absolute folder paths as Strings; the renderer casts each value to
	 * String.
	 */
	JList libraryList = new JList(new DefaultListModel());
	/**
	 * Mirror of the list model's paths; save reads from this vector, not from the list, so both
	 * must be updated together.
	 */
	Vector libraryVector = new Vector();
	JPanel panel;
	ApplicationFrame frame;
	
	/**
	 * Check box for one built-in source, identified by key; the key also names its stored boolean
	 * in load and save.
	 */
	class LibraryCheckBox extends JCheckBox implements Comparable {
		String key;
		
		public LibraryCheckBox(String key) {
			super(getLocalizedName(key));
			this.key = key;
			setToolTipText(getLocalizedTooltip(key));
		}
		
		public String getKey() {
			return key;
		}
		
		/**
		 * Orders by visible label, so the TreeSet sorts boxes alphabetically by display text, and
		 * two boxes with identical text compare equal, so the TreeSet keeps only the first one
		 * added.
		 */
		public int compareTo(Object obj) {
			String s1 = this.getText();
			String s2 = ((LibraryCheckBox)obj).getText();
			return s1.compareTo(s2);
		}
	}
	
	/**
	 * Sorted set of LibraryCheckBox objects, filled once in the constructor and iterated in that
	 * sorted order by layout, load and save.
	 */
	TreeSet librarySet = new TreeSet();
	
	/**
	 * Shows only the last path element and marks folders that no longer exist by appending a
	 * localized note and using italics.
	 */
	class LibraryFileRenderer extends DefaultListCellRenderer {
		
		Font defaultFont = null;
		Font italicFont = null;
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String path = (String)value;
			String displayText = path;
			// Example: "/home/u/Music" gives "Music"; a path ending in the separator, such as "/",
			// fails the length test and is shown whole.
			int separatorIndex = path.lastIndexOf(File.separator);
			if (separatorIndex + 1 < path.length()) {
				displayText = path.substring(separatorIndex + 1);
			}
			File file = new BetterFile(value.toString());
			if (! file.exists()) {
				displayText += " " + strings.get("prefsMissingLibraryResource");
			}
			JLabel label = (JLabel)super.getListCellRendererComponent(list,displayText,index,isSelected,cellHasFocus);
			// The italic font is derived once from the first label's font and reused for later
			// cells.
			if (defaultFont == null) {
				defaultFont = label.getFont();
				italicFont = defaultFont.deriveFont(Font.ITALIC);
			}
			if (! file.exists()) {
				label.setFont(italicFont);
			} else {
				label.setFont(defaultFont);
			}
			return label;
		}
	}
	
	/**
	 * Known keys map to fixed names, localized labels or the real folder name (localized by MiscIO
	 * when it has a translation); when a folder key's path is unset or the folder is missing,
	 * control falls through and the raw key is returned.
	 */
	public String getLocalizedName(String key) {
		if (key.equals(LibraryPanel.KEY_ITUNES)) {
			return "iTunes";
		} else if (key.equals(LibraryPanel.KEY_IPHOTO)) {
			return "iPhoto";
		} else if (key.equals(LibraryPanel.KEY_RECENT)) {
			return strings.get("prefsRecentLabel");
		} else if (key.equals(LibraryPanel.KEY_MYDOCUMENTS) && SystemConfiguration.mydocuments != null) {
			File f = new BetterFile(SystemConfiguration.mydocuments);
			if (f != null && f.exists()) {
				String name = f.getName();
				String l = MiscIO.getLocalizedName(name);
				if (l != null) name = l;
				return name;
			} 
		} else if (key.equals(LibraryPanel.KEY_DESKTOP) && SystemConfiguration.desktop != null) {
			File f = new BetterFile(SystemConfiguration.desktop);
			if (f != null && f.exists()) {
				String name = f.getName();
				String l = MiscIO.getLocalizedName(name);
				if (l != null) name = l;
				return name;
			}
		} else if (key.equals(LibraryPanel.KEY_MYPICTURES) && SystemConfiguration.mypictures != null) {
			File f = new BetterFile(SystemConfiguration.mypictures);
			if (f != null && f.exists()) {
				String name = f.getName();
				String l = MiscIO.getLocalizedName(name);
				if (l != null) name = l;
				return name;
			}
		} else if (key.equals(LibraryPanel.KEY_MYMUSIC) && SystemConfiguration.mymusic != null) {
			File f = new BetterFile(SystemConfiguration.mymusic);
			if (f != null && f.exists()) {
				String name = f.getName();
				String l = MiscIO.getLocalizedName(name);
				if (l != null) name = l;
				return name;
			}
		} else if (key.equals(LibraryPanel.KEY_MYVIDEOS) && SystemConfiguration.myvideos != null) {
			File f = new BetterFile(SystemConfiguration.myvideos);
			if (f != null && f.exists()) {
				String name = f.getName();
				String l = MiscIO.getLocalizedName(name);
				if (l != null) name = l;
				return name;
			}
		}  else if (key.equals(LibraryPanel.KEY_CAMERA)) {
			return strings.get("prefsCameraLabel");
		}
		
		return key;
	}
	
	/**
	 * The tooltip is the localized template filled in with the display name.
	 */
	public String getLocalizedTooltip(String key) {
		return (strings.get("prefsLibraryObjectLabelTooltip",getLocalizedName(key)));
	}
	
	public UserFilechooserPreference(ApplicationFrame frame) {
		super(strings.get("Preference.UserMedia"),PreferenceGroup.FILECHOOSER_GROUP);
		
		this.frame = frame;
		
		panel = new JPanel(new GridBagLayout());
		
		// Each folder-based source is offered only when its configured path is set and exists; My
		// Pictures is skipped on Mac, where iPhoto is offered instead, while Recent and Camera are
		// always present.
		if (SystemConfiguration.mydocuments != null && new BetterFile(SystemConfiguration.mydocuments).exists()) {
			librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_MYDOCUMENTS));
		}
		if (SystemConfiguration.desktop != null && new BetterFile(SystemConfiguration.desktop).exists()) {
			librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_DESKTOP));
		}
		if (SystemConfiguration.mymusic != null && new BetterFile(SystemConfiguration.mymusic).exists()) {
			librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_MYMUSIC));
		}
		if (!OSTricks.usingMac && SystemConfiguration.mypictures != null && new BetterFile(SystemConfiguration.mypictures).exists()) {
			librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_MYPICTURES));
		}
        
        if (OSTricks.usingMac) {
            librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_IPHOTO));
        }
		
        librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_RECENT));
        librarySet.add(new LibraryCheckBox(LibraryPanel.KEY_CAMERA));
        
		libraryList.setValueIsAdjusting(true);
		libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		LibraryFileRenderer myListCellRenderer = new LibraryFileRenderer();
		libraryList.setCellRenderer(myListCellRenderer);
		
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));

		// A null result from the folder dialog throws UserCancelledException, so nothing is added;
		// otherwise the absolute path goes into both libraryVector and the list, with no duplicate
		// check here.
		addLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File file = MiscFileDialog.openFolderDialog(null, addLibraryButton, null);
				if (file == null) {
					throw new UserCancelledException();
				}
				libraryVector.add(file.getAbsolutePath());
				DefaultListModel model = (DefaultListModel)libraryList.getModel();
				model.addElement(file.getAbsolutePath());
			}
		});
		
		// Removes the selected path from both stores; the button is only enabled while a row is
		// selected, through the selection listener below.
		deleteLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				Object obj = libraryList.getSelectedValue();
				String selectedPath = (String)obj;
				libraryVector.remove(selectedPath);
				DefaultListModel model = (DefaultListModel)libraryList.getModel();
				model.removeElement(obj);
			}
		});
		
		libraryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);
			}
		});
		
		// dimensions
		libraryList.setVisibleRowCount(5);
		JScrollPane scrollingList = new JScrollPane(libraryList);
		scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// A width of 5 keeps long paths from widening the dialog; the width comes from the fill
		// and weightx set when the pane is added.
		scrollingList.setPreferredSize(new Dimension(5,scrollingList.getPreferredSize().height));
		
		// setup panel
		GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3,3,3,3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(3,6,3,6);
        
        int setSize = librarySet.size();
        Iterator iter = librarySet.iterator();
        int ctr = 0;
        int row = 1;
        while (iter.hasNext()) {
        	LibraryCheckBox b = (LibraryCheckBox)iter.next();
        	panel.add(b,c);
        	// A new column starts after (int)(size * 0.33) + 1 boxes; for 6 boxes the threshold is
        	// 1, giving three columns of two, and for 3 boxes it is 0, giving one row of three.
        	if (ctr++ ==( (int)(setSize * 0.33))) {
        		c.gridx++;
        		c.gridy = 0;
        		ctr = 0;
        	} else {
        		c.gridy++;
        		row++;
        	}
        }
        
        // row grows with every box that does not start a new column, so row + 1 is past every box
        // row and the label lands below the grid.
        c.gridy = row + 1;
        c.gridx = 0;
        c.gridwidth = 3;
        c.insets = new Insets(3,3,3,3);
        panel.add(addLibraryLabel,c);
        
        c.insets = new Insets(3,6,3,6);
        
        // The list row gets all spare space in both directions through the BOTH fill and weights
        // of 1, so it takes up any extra height of the panel.
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        panel.add(scrollingList,c);
        
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(3,3,3,3);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;
        JPanel cpanel = new JPanel(new GridLayout(1,0,3,3));
        cpanel.add(deleteLibraryButton);
        cpanel.add(addLibraryButton);
        panel.add(cpanel,c);
	}
	
	
	@Override
	public void load() throws Exception {
		Iterator iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = (LibraryCheckBox)iter.next();
			// A source with no stored flag counts as enabled, since the default is true.
			b.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(b.getKey()),true));
		}
		
		// Both path stores are emptied first, so calling load again replaces rather than appends.
		deleteLibraryButton.setEnabled(false);
		libraryVector.clear();
		DefaultListModel model = (DefaultListModel)libraryList.getModel();
		model.removeAllElements();
		
		Properties props = PreferenceManager.roaming.getFamily(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES));
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = props.getProperty(key);
			
			key = key.substring(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES).length() +1);
			File libraryFile = new BetterFile(value);
			// Converting to an absolute path keeps stored entries in the same form the Add button
			// uses, so the contains check drops duplicates.
			value = libraryFile.getAbsolutePath();
			if (! libraryVector.contains(value)) {
				libraryVector.add(value);
				model.addElement(value);
			}
		}
	}
	

	public boolean save() throws Exception {
		Iterator iter = librarySet.iterator();
		while (iter.hasNext()) {
			LibraryCheckBox b = (LibraryCheckBox)iter.next();
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), b.isSelected());
		}
		
		// The whole directory family is deleted before rewriting, so folders removed in the panel
		// disappear from the store; each remaining path is saved under the family key plus "."
		// plus the path itself.
		PreferenceManager.roaming.deleteFamily(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES));
		Enumeration libraryPaths = libraryVector.elements();
		while (libraryPaths.hasMoreElements()) {
			String key = (String)libraryPaths.nextElement();
			PreferenceManager.roaming.setString(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES) + "." + key, key);
		}
		
		return true;
	}

	
	public boolean isDirty() {
		return false;
	}

	
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		// The check box labels keep their text; only the label and the two buttons, with their
		// tooltips, are refreshed in the new locale.
		strings.setLocale(l);
		addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
		addLibraryButton.setText(strings.get("prefsAdd"));
		deleteLibraryButton.setText(strings.get("prefsDelete"));
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));

	}
}
