/*
 * Sets up a file-open pane with a sidebar, a tile browser inside a card-layout content area, and a
 * footer holding New Folder, Browse, Open and Cancel buttons. One rule, isRestricted, is applied
 * in several places: the history listener steps back out of restricted locations, the up button is
 * disabled when the parent is restricted, and the path combo box stops at the first restricted
 * ancestor. The static lastDirectoryShown links commits to later panes, because
 * getDefaultDirectory tries it first. installUI builds the footer before installGUI places it.
 */
package com.t4l.io.novel;

import com.obberex.plaf.AquaTileLocationBrowserUI;
import com.obberex.plaf.LocationBrowserUI;
import com.obberex.plaf.OpenLocationPaneUI;
import com.obberex.plaf.TileLocationBrowserUI;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.LocationPane;
import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.GroupPolicy;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NovelOpenPaneUI extends OpenLocationPaneUI {
	private static final Strings strings = Strings.getDefaultStrings();
	
	/**
	 * Static, so the directory shown at the last successful commit is shared by every pane in the
	 * process and outlives this instance.
	 */
	protected static File lastDirectoryShown;
	
	protected CardLayout contentLayout;
	protected JPanel contentPanel;

	NovelSidebar sidebar;
	DialogFooter footer;
	
	LocalizedButton browseButton = new LocalizedButton("NovelFileChooser.Browse");
	
	public NovelOpenPaneUI(LocationPane locationPane) {
		super(locationPane);
		sidebar = new NovelSidebar(locationPane);
		
		browser.setUI(new AquaTileLocationBrowserUI(browser));
		
		upButton.setIcon(NovelSavePaneUI.backArrowIcon);
		upButton.setBorderPainted(false);
		upButton.setContentAreaFilled(false);
		
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseForFile();
			}
		});
		
		// The listener is one static instance, so every pane's history gets the same back-out
		// rule.
		locationPane.getLocationHistory().addChangeListener(restrictedChangeListener);
	}

	public void addSidebarLocation(SidebarLocation loc) {
		getSidebar().addSidebarLocation(loc);
	}

	public NovelSidebar getSidebar() {
		return sidebar;
	}
	
	private int panelCtr = 0; //gives each added panel a unique card key
	public void showPanel(JPanel panel) {
		if(panel == null)
			contentLayout.show(contentPanel, "browser");
		else {
			// Each non-null call adds another card under a fresh key such as "panel0" or "panel1";
			// earlier cards stay in contentPanel and are never removed here.
			String key = "panel"+ (panelCtr++);
			contentPanel.add(panel, key);
			contentLayout.show(contentPanel, key);
		}
	}

	public void browseForFile() {
		Window parent = SwingUtilities.getWindowAncestor(locationPane);
		File file = getBrowsedFile(parent);
		if(file == null)
			return;

		locationPane.getSelectionModel().setSelection(new FileLocation(file));
		// The browsed file becomes the selection, then the commit button is clicked so its
		// listeners run as they would for a user click.
		commitButton.doClick();
	}
	
	public File getBrowsedFile(Window owner) {
		
		// The accepted suffixes come from the pane's "suffixes" client property; the cast throws
		// ClassCastException if that property holds another type.
		String[] suffixes = (String[]) locationPane.getClientProperty("suffixes");
		String description = com.t4l.util.Strings.Get("Tech4Learning.SupportedFiles");
		SuffixFileFilter filter = new SuffixFileFilter(suffixes, description);
		
		return MiscFileDialog.openFileDialog(null, owner, filter, description);
	}

	 protected JComponent[] getLeftFooterControls() {
		 return new JComponent[] {newFolderButton, browseButton};
	 }
	 
	 /** Remembers the directory that was shown when the commit succeeded. */
	@Override
	protected boolean commitButtonPressed() {
	    boolean returnValue = super.commitButtonPressed();

		if(returnValue) {
			// Only a FileLocation in the history is recorded; a commit made while some other kind
			// of location is shown leaves lastDirectoryShown unchanged.
			IOLocation currentLoc = locationPane.getLocationHistory().getLocation();
			if (currentLoc instanceof FileLocation) {
				FileLocation fl = (FileLocation)currentLoc;
				lastDirectoryShown = fl.getFile();
			}
		}
		return returnValue;
	 }

	 protected void updateCommitButton() {
		 commitButton.setText(strings.get("NovelSavePaneUI.OpenButton"));
	 }
	 
	@Override
	public void installUI(JComponent c) {
		comboBox.setPreferredSize(new Dimension(180, comboBox.getPreferredSize().height));
		comboBox.setMinimumSize(comboBox.getPreferredSize());
		comboBox.setToolTipText(strings.get("NovelSavePaneUI.ComboBoxTip"));
		
		newFolderButton.setToolTipText(strings.get("NovelSavePaneUI.NewFolderTip"));
		upButton.setToolTipText(strings.get("NovelSavePaneUI.UpButtonTip"));
	
	    newFolderButton.setText(strings.get("NovelSavePaneUI.NewFolder"));
	    
		updateCommitButton();
		
		cancelButton.setText(strings.get("NovelSavePaneUI.CancelButton"));
		
		// The footer must exist before installGUI runs, because installGUI adds it to the panel.
		footer = new DialogFooter(getLeftFooterControls(), new JComponent[] {commitButton, cancelButton}, false, commitButton);
		
		super.installUI(c);

		sidebar.syncSidebarToSelectedDirectory();
		
		locationPane.getGraphicCache().addExceptionHandler(NovelSavePaneUI.exceptionListener);
	}
	
	@Override
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
	}
	
	/** Steps back in the history whenever a restricted location is entered. */
	protected static ChangeListener restrictedChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			LocationHistory history = (LocationHistory)e.getSource();
			IOLocation loc = history.getLocation();
			// A restricted location is kept if the history has no earlier entry to return to.
			if(isRestricted(loc)) {
				if(history.hasBack())
					history.back();
			}
		}
	};
	
	public static boolean isRestricted(IOLocation loc) {
		// A location that is not an existing directory counts as restricted, so plain files and
		// missing paths return true.
		if(loc.isDirectory() && loc.exists()) {
			
			if(loc instanceof FileLocation) {
				File f = ((FileLocation)loc).getFile();
				File[] restrictedFiles = GroupPolicy.getRestrictedDrives();
				for(int i = 0; i < restrictedFiles.length; i++) {
					if(restrictedFiles[i].equals(f)) {
						return true;
					}
				}
			}
			
			if(loc != null) {
				String path = loc.getPath();

				// Preferences are scanned as restrictedFilechooserLocation1, 2, 3 and so on until
				// the first missing key. With keys 1 and 2 set and key 3 absent, two paths are
				// compared. A gap at key 2 hides key 3.
				int ctr = 1;
				String s = PreferenceManager.roaming.getString("restrictedFilechooserLocation"+ctr, null);
				while(s != null) {
					if(path.equals(s)) {
						return true;
					}
					ctr++;
					s = PreferenceManager.roaming.getString("restrictedFilechooserLocation"+ctr, null);
				}
			}
			
			return false;
		}
		return true;
	}
	
	@Override
	protected void updateUpButton() {
		upButton.setVisible(PreferenceManager.roaming.getBoolean("filechooser.open.displayUpButton", true));

		super.updateUpButton();
		
		if(upButton.isEnabled()) {
			IOLocation loc = locationPane.getLocationHistory().getLocation();
			boolean isRestricted = false;
			// The up button stays enabled only if the parent directory passes isRestricted.
			isRestricted = isRestricted(loc.getParent());
			
			upButton.setEnabled(!isRestricted);
		}
	}
	
	@Override
	protected void updateComboBox() {
		comboBox.setVisible(PreferenceManager.roaming.getBoolean("filechooser.open.displayComboBox", true));
	
		// The counter is raised while items are replaced, and the finally block lowers it again
		// even if filling throws.
		adjustingComboBox++;
		try {
			comboBox.removeAllItems();
			IOLocation current = locationPane.getLocationHistory().getLocation();
			while(current != null) {
				boolean isRestricted = isRestricted(current);
				
				// The walk ends at the first restricted ancestor. For C:/Users/a/Docs with C:/
				// restricted, the items are Docs, a and Users. If the current location is itself
				// restricted, the list stays empty.
				if(isRestricted) {
					current = null;
				}
				
				if(current != null) {
					comboBox.addItem(current);
					current = current.getParent();
				}
			}
			// An empty list disables the combo box.
			comboBox.setEnabled(comboBox.getItemCount() > 0);
		}
		finally {
			adjustingComboBox--;
		}
	}
	
	@Override
	protected void installGUI(JComponent panel) {
		contentLayout = new CardLayout();
		contentPanel = new JPanel(contentLayout);
		
		JPanel upperControlRow = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		upperControlRow.add(upButton, c); c.gridx++;
		upperControlRow.add(comboBox, c);
		
		panel.setLayout(new GridBagLayout());
		c = new GridBagConstraints();

		c.gridx = 0; c.gridy = 0;
		c.weighty = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(5,5,5,5);
		panel.add(upperControlRow, c);
		// Row 1 holds the sidebar, which fills vertically but takes no extra width, and the
		// content panel, which takes all remaining space.
		c.weightx = 0;
		c.weighty = 1;
		c.gridy++;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.VERTICAL;
		panel.add(sidebar, c);
		c.weightx = 1;
		c.gridx++;
		c.fill = GridBagConstraints.BOTH;
		panel.add(contentPanel, c);
		// Row 2 holds the footer across the full width with no vertical weight, so resizing leaves
		// its height unchanged.
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.insets = new Insets(10,10,10,10);
		c.weighty = 0;
		panel.add(footer, c);

		browser.setPreferredSize(new Dimension(320, 240));
		browser.setMinimumSize(new Dimension(300, 200));
		contentPanel.add(browser, "browser");
		
		//Standardize the comboBox
		Inspector.standardize(comboBox);
		comboBox.setRenderer(new LocalizedRenderer(comboBox.getRenderer()));
		
		LocationBrowserUI browserUI = browser.getUI();
		// The list renderer is wrapped only when the browser's UI is a TileLocationBrowserUI;
		// other UIs keep their renderers.
		if(browserUI instanceof TileLocationBrowserUI) {
			JList list = ((TileLocationBrowserUI)browserUI).getList();
			list.setCellRenderer(new LocalizedRenderer(list.getCellRenderer()));
		}
	}
	
	@Override
	protected String getNewFolderName() {
		return NovelSavePaneUI.getNewFolderName(locationPane);
	}
	
	@Override
	public IOLocation getDefaultDirectory() {
		// Fallback order: the last committed directory, then the "filechooser.open.directory"
		// preference, then My Documents, then the first existing file-based sidebar location. Each
		// candidate must exist.
		File file = lastDirectoryShown;
		if(file == null)
			file = PreferenceManager.roaming.getFile("filechooser.open.directory", null);
		if (file != null && file.exists()) {
			return new FileLocation(file);
		}
		File docs = new File(SystemConfiguration.mydocuments);
		if (docs.exists()) {
			return new FileLocation(docs);
		}
		SidebarLocation[] locs = sidebar.getSidebarLocations();
		for(int i = 0; i < locs.length; i++) {
			if (locs[i] instanceof FileSidebarLocation) {						
				try {
					// A sidebar location that throws IOException is skipped, and the loop moves on
					// to the next one.
					FileLocation loc = (FileLocation) (locs[i].createIOLocation(null));
					if (loc.exists()) {
						return loc;
					}
				} 
				catch(IOException e) {}
			}
		}
		System.err.println("no default directory was identified");
		// We shouldn't ever get here, but just in case ...
		return new FileLocation(new File(SystemConfiguration.mydocuments));
	}
}
