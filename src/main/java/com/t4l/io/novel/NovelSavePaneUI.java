/*
 * Builds and runs a save dialog for a file or a folder, using this UI in place of the stock one
 * for a SaveLocationPane. The static entry points create the pane, install this UI, set the mode,
 * name, suffix and an optional accessory, then show it. The UI lays out an up button and path
 * combo box above a sidebar and a card panel, where custom panels can replace the "browser" card
 * and disable the commit button while they show. On commit it checks the target for collisions and
 * asks whether to replace, retry or cancel. It then records the folder saved to, which later seeds
 * getDefaultDirectory; up navigation and the path list stop at folders NovelOpenPaneUI reports as
 * restricted.
 */
package com.t4l.io.novel;

import com.obberex.plaf.AquaTileLocationBrowserUI;
import com.obberex.plaf.BasicSaveLocationPaneUI;
import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.LocationBrowserUI;
import com.obberex.plaf.TileLocationBrowserUI;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationBrowser;
import com.obberex.swing.io.LocationPane;
import com.obberex.swing.io.SaveLocationPane;
import com.obberex.util.JVM;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.AccessoryFactory;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.TextContextualMenu;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the <code>UI</code> used by <code>SaveLocationPane</code> for the novel save dialogs.
 */
@SuppressWarnings("serial")
public class NovelSavePaneUI extends BasicSaveLocationPaneUI {
	/** Strings file for quick access. */
	private final static Strings strings = Strings.getDefaultStrings();
	
	/**
	 * Static, so it is shared by every dialog in the process; commitButtonPressed sets it after a
	 * successful save into a FileLocation, and getDefaultDirectory tries it when no client
	 * property is set.
	 */
	protected static File lastDirectoryShown = null;
	
	static final ImageIcon backArrowIcon = Tech4Learning.getIcon("io/novel/resources/dialogBackArrow.png");
	
	/**
	 * Single-file variant: the pane is left in file mode and given a suffix. A null factory, or a
	 * factory that returns null, leaves the pane without an accessory.
	 */
	public static IOLocation showDialog(String preferenceKey, JFrame host, String title, File initialDirectory, String filename, String suffix, AccessoryFactory accessoryFactory) {
		T4LSaveLocationPane savePane = new T4LSaveLocationPane("");
		if(initialDirectory != null) {
			// Stored as an IOLocation rather than a File, so getDefaultDirectory returns it as is,
			// without checking that it exists.
			savePane.putClientProperty("defaultDirectory", new FileLocation(initialDirectory));
		}
		savePane.setUI(new NovelSavePaneUI(savePane));

		savePane.setDirectory(false);
		savePane.setSaveName(filename);
		savePane.setSuffix(suffix);
		if(accessoryFactory!=null) {
			JComponent accessory = accessoryFactory.createAccessory(savePane);
			if(accessory!=null) {
				savePane.setAccessory(accessory);
			}
		}
		return savePane.showDialog(preferenceKey, host, title);
	}

	/**
	 * Folder variant of showDialog: the pane is put in directory mode and no suffix is set.
	 */
	public static IOLocation showFolderDialog(String preferenceKey, JFrame host, String title, File initialDirectory, String filename, AccessoryFactory accessoryFactory) {
		T4LSaveLocationPane savePane = new T4LSaveLocationPane("");
		if(initialDirectory != null) {
			savePane.putClientProperty("defaultDirectory", new FileLocation(initialDirectory));
		}
		savePane.setUI(new NovelSavePaneUI(savePane));

		savePane.setDirectory(true);
		savePane.setSaveName(filename);
		if(accessoryFactory!=null) {
			JComponent accessory = accessoryFactory.createAccessory(savePane);
			if(accessory!=null) {
				savePane.setAccessory(accessory);
			}
		}
		return savePane.showDialog(preferenceKey, host, title);
	}
	
	/**
	 * Registered with the pane's graphic cache in installUI and removed in uninstallUI; the event
	 * source must itself be the Throwable, because it is cast without a check.
	 */
	static ActionListener exceptionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Throwable throwable = (Throwable)e.getSource();
			ErrorManager.println(throwable);
		}
	};
	
	/**
	 * The super constructor runs first, so browser, upButton, expandButton and saveField already
	 * exist when they are adjusted here.
	 */
	public NovelSavePaneUI(LocationPane locationPane) {
		super(locationPane);
		
		browser.setUI(new AquaTileLocationBrowserUI(browser));
		
		// Replace icon in UP button...
		upButton.setIcon(backArrowIcon);
		upButton.setBorderPainted(false);
		upButton.setContentAreaFilled(false);
		
		// Make the expand button thinner...
		expandButton.setUI(new BevelButtonUI() {
			@Override
			protected int getPreferredHeight() {
				return 0;
			}
		});
		
		// Add contextual menu for input field...
		TextContextualMenu.install(saveField);
		
		// Update the name field when the location changes...
		locationPane.getLocationHistory().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateNameField();
			}
		});
		// Also listen for when we switch to a folder view, since we won't get a new location change...
		locationPane.addPropertyChangeListener("directory", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateNameField();
			}
		});
		// The listeners fire only on later changes, so the visibility is set once here for the
		// starting location.
		updateNameField();
		
		locationPane.getLocationHistory().addChangeListener(NovelOpenPaneUI.restrictedChangeListener);
	}
	
	@Override
	public String getNewFileName() {
		String text = saveField.getText();
		int max = 255;
		if(text.length()>max) {
			String suffix = "."+MiscIO.getSuffix(text);
			String name = text.substring(0, max-suffix.length());
			text = name+suffix;
			Toolkit.getDefaultToolkit().beep();
			saveField.setText(text);
		}
		return super.getNewFileName();
	}

	/**
	 * Only acts when the browser uses a TileLocationBrowserUI; any other browser UI gets no menu.
	 * The popup trigger is checked on click, press and release because Swing platforms differ in
	 * which of these events reports the trigger.
	 */
	protected static void installDeleteContextualMenu(LocationBrowser browser) {
		LocationBrowserUI ui = browser.getUI();
		if(ui instanceof TileLocationBrowserUI) {
			final TileLocationBrowserUI tile = (TileLocationBrowserUI)ui;
			tile.getList().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if(e.isPopupTrigger()) {
						showContextualMenu(e);
					}
				}
				@Override
				public void mousePressed(MouseEvent e) {
					if(e.isPopupTrigger()) {
						showContextualMenu(e);
					}
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					if(e.isPopupTrigger()) {
						showContextualMenu(e);
					}
				}
				
				// The menu and item belong to this one listener, so each browser that gets the
				// menu has its own pair; the menu is built on the first trigger and reused
				// afterwards.
				JPopupMenu menu;
				JMenuItem deleteItem = new LocalizedMenuItem("FTP.DeleteSiteLabel");
				
				private void showContextualMenu(MouseEvent e) {
					if(menu==null) {
						menu = new JPopupMenu();
						menu.add(deleteItem);
						
						deleteItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// The location right-clicked last is stashed on the item as a
								// client property, since the action event itself does not carry
								// it. After a successful delete the browser refreshes; an
								// IOException is only printed, and the listing stays unchanged.
								IOLocation loc = (IOLocation)deleteItem.getClientProperty("novel.popup.clicked");
								if(loc!=null) {
									try {
										loc.delete();
										browser.refresh(true, false);
									}
									catch(IOException e2) {
										e2.printStackTrace();
									}
								}
							}
						});
					}
					int index = tile.getList().locationToIndex(e.getPoint());
					// JList returns -1 here only when the list has no cells, in which case no menu
					// is shown.
					if(index!=-1) {
						deleteItem.putClientProperty("novel.popup.clicked", tile.getList().getModel().getElementAt(index));
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
		}
	}

	/**
	 * Created in populateLowerPanel; the browser sits in the card named "browser", and showPanel
	 * switches between that card and custom ones.
	 */
	protected CardLayout contentLayout;
	protected JPanel contentPanel;
	/**
	 * True while a custom panel from showPanel is on screen; updateCommitButton reads it to keep
	 * the commit button disabled.
	 */
	protected boolean customComponentShowing = false;
	private int panelCtr = 0;
	/**
	 * A null panel returns to the browser card. Any other panel is added under a new key
	 * ("panel0", "panel1", …) from the counter, so each call adds a card and no two share a key.
	 * The commit button state is then recomputed.
	 */
	public void showPanel(JPanel panel) {
		if(panel==null) {
			contentLayout.show(contentPanel, "browser");
		}
		else {
			String key = "panel"+panelCtr++;
			contentPanel.add(panel, key);
			contentLayout.show(contentPanel, key);
		}
		customComponentShowing = panel!=null;
		updateCommitButton();
	}
	
	/**
	 * Shares one grid cell with saveField (see populateUpperPanel), and updateNameField keeps
	 * exactly one of the two visible.
	 */
	private final LocalizedLabel currentDirectoryLabel = new LocalizedLabel("NovelSavePaneUI.CurrentDirectory");
	/**
	 * Saving a folder into an FTP location hides the name field. That visibility is what
	 * getSaveLocation and commitButtonPressed test to decide whether the current location itself
	 * is the target.
	 */
	private void updateNameField() {
		IOLocation loc = locationPane.getLocationHistory().getLocation();
		// Don't use a text field when saving a folder to a remote location...
		if((loc instanceof FTPLocation) && locationPane.isDirectory()) {
			saveField.setVisible(false);
			currentDirectoryLabel.setVisible(true);
		}
		else {
			saveField.setVisible(true);
			currentDirectoryLabel.setVisible(false);
		}
	}
	
	@Override
	protected void updateCommitButton() {
		super.updateCommitButton();
		// Keeps the super class's rule and adds one more, so the button is enabled only if super
		// enabled it and no custom panel is showing.
		commitButton.setEnabled(commitButton.isEnabled() && !customComponentShowing);
	}
	
	@Override
	public IOLocation getSaveLocation() throws IOException {
		if(!saveField.isVisible()) {
			return locationPane.getLocationHistory().getLocation();
		}
		return super.getSaveLocation();
	}
	
	/**
	 * Validation modes for commitButtonPressed: UNDEFINED is resolved from the field's visibility,
	 * LOCATION checks the named child for a collision, NONE skips checks, and INDEX_HTML checks an
	 * index.html inside the chosen folder.
	 */
	private static final int VALIDATE_UNDEFINED = -1;
	private static final int VALIDATE_LOCATION = 0;
	private static final int VALIDATE_NONE = 1;
	private static final int VALIDATE_INDEX_HTML = 2;
	
	@Override
	protected boolean commitButtonPressed() {
		// The super method's checks run first; if they reject the commit, none of the prompts
		// below appear.
		boolean b = super.commitButtonPressed();
		if(!b) {
			return false;
		}
		
		try {
			IOLocation newFile;
			String fileName;
			IOLocation currentLoc = null;
			{
				// By default, we validate a location for collisions,
				// unless the "validateNewFile" client property is false...
				int validate = VALIDATE_UNDEFINED;
				// Only an explicit Boolean false turns validation off; a missing property or true
				// leaves the mode to be chosen by the field's visibility below.
				Boolean v = (Boolean)locationPane.getClientProperty("validateNewFile");
				if(v!=null && !v) {
					validate = VALIDATE_NONE;
				}

				if(saveField.isVisible()) {
					if(validate==VALIDATE_UNDEFINED) {
						validate = VALIDATE_LOCATION;
					}
					fileName = getNewFileName();
					currentLoc = locationPane.getLocationHistory().getLocation();
					newFile = currentLoc.getChild(fileName);
				}
				else {
					if(validate==VALIDATE_UNDEFINED) {
						validate = VALIDATE_INDEX_HTML;
					}			
					newFile = locationPane.getLocationHistory().getLocation();
					fileName = newFile.getName();
				}
				
				// This cast requires the pane to be hosted in a Dialog window.
				Dialog dialog = (Dialog)SwingUtilities.getWindowAncestor(locationPane);

				if(validate==VALIDATE_INDEX_HTML) {
					boolean cancel = false;
					boolean tryAgain = false;

					// Folder-only view validation: confirm if replacing index.html file...
					int c = newFile.contains("index.html");
					if(c != -1) {
						IOLocation indexLocation = newFile.getChild("index.html");
						boolean canWrite = indexLocation.canWrite();
						if(c == 1 && canWrite) {
							String errorMessage = strings.get("IO.ReplaceFileMessage1")+indexLocation.getName()+strings.get("IO.ReplaceFileMessage2");
							int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.CANCEL_NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
							// With CANCEL_NO_YES_OPTIONS, a result of 0 or less cancels and 1
							// retries; any higher result sets neither flag, so the commit goes
							// ahead and replaces the file.
							if(i<=0) cancel = true;
							else if(i==1) tryAgain = true;
						}
						else {
							// Error about not being able to read/write the index html file...
							String errorMessage = strings.get("IO.ReplaceFileErrorMessage1")+indexLocation.getName()+strings.get("IO.ReplaceFileErrorMessage2");
							int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
							// This prompt has no way to proceed: a negative result cancels and any
							// other result retries.
							if(i<0) cancel = true;
							else tryAgain = true;
						}
					}
					
					if(cancel) {
						// The cancel is deferred until this event handler has returned false, so
						// the dialog is dismissed through the normal cancel path.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								cancelButton.doClick();
							}
						});
						return false;
					}
					else if(tryAgain) {
						// Returning false keeps the dialog open, with the name selected for
						// editing.
						selectName(true);
						return false;
					}
				}
				else if(newFile.exists() && validate==VALIDATE_LOCATION) {
					boolean cancel = false;
					boolean tryAgain = false;
					
					if(!treatAsDirectory(newFile) && !locationPane.isDirectory()) {
						if(newFile.canWrite()) {
							String errorMessage = strings.get("IO.ReplaceFileMessage1")+fileName+strings.get("IO.ReplaceFileMessage2");
							int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.CANCEL_NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
							if(i<=0) cancel = true;
							else if(i==1) tryAgain = true;
						}
						else {
							String errorMessage = strings.get("IO.ReplaceFileErrorMessage1")+fileName+strings.get("IO.ReplaceFileErrorMessage2");
							int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
							if(i<0) cancel = true;
							else tryAgain = true;
						}
					}
					else if(treatAsDirectory(newFile) && locationPane.isDirectory()) {
						if(newFile.canWrite()) {
							String errorMessage = strings.get("IO.ReplaceDirectoryMessage1")+fileName+strings.get("IO.ReplaceDirectoryMessage2");
							int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.CANCEL_NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
							if(i<=0) cancel = true;
							else if(i==1) tryAgain = true;
						}
						else {
							String errorMessage = strings.get("IO.ReplaceDirectoryErrorMessage1")+fileName+strings.get("IO.ReplaceDirectoryErrorMessage2");
							int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
							if(i<0) cancel = true;
							else tryAgain = true;
						}
					}
					else if(treatAsDirectory(newFile) && !locationPane.isDirectory()) {
						String errorMessage = strings.get("IO.ReplaceDirectoryErrorMessage1")+fileName+strings.get("IO.ReplaceDirectoryErrorMessage2");
						int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
						if(i<0) cancel = true;
						else tryAgain = true;
					}
					else if(!treatAsDirectory(newFile) && locationPane.isDirectory()) {
						String errorMessage = strings.get("IO.ReplaceFileErrorMessage1")+fileName+strings.get("IO.ReplaceFileErrorMessage2");
						int i = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
						if(i<0) cancel = true;
						else tryAgain = true;
					}
					
					if(cancel) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								cancelButton.doClick();
							}
						});
						return false;
					}
					else if(tryAgain) {
						selectName(true);
						return false;
					}
				}
			}
			// Reached only after every check has passed or been skipped.
			sidebar.saveSidebarDirectories();

			// Remember the folder we saved to...
			if(currentLoc instanceof FileLocation) {
				FileLocation fl = (FileLocation)currentLoc;
				RecentDocumentList.get("savedFolders").documentOpened(fl.getFile());
				lastDirectoryShown = fl.getFile();
			}

			return true;
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/** This returns true if we should treat the file as a directory in the save dialog.  False if we should treat it as a file. */
	private boolean treatAsDirectory(IOLocation newFile) {
		if(newFile instanceof K12ShareProjectLocation) {
			String extension = ((K12ShareProjectLocation)newFile).getExtension();
			if(extension.endsWith(".pdf") || extension.endsWith(".mov")) {
				return false;
			}
		}
		return newFile.isDirectory();		
	}
	
	/**
	 * Created on first use in getLeftFooterControls, which must run before setExpanded, because
	 * setExpanded uses it without a null check.
	 */
	LocalizedButton browseButton;
	@Override
	protected JComponent[] getLeftFooterControls() {
		if(browseButton==null) {
			browseButton = new LocalizedButton("NovelFileChooser.Browse");
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					browseForFile();
				}
			});
		}
		return new JComponent[] { newFolderButton, browseButton };
	}

	/**
	 * A cancelled platform dialog (null) changes nothing. Otherwise the pane moves to the chosen
	 * file's parent, takes its name, and clicks commit so the usual collision checks still run.
	 */
	public void browseForFile() {
		Window parent = SwingUtilities.getWindowAncestor(locationPane);
		File file = getBrowsedFile(parent);
		if(file==null) return;
		locationPane.getLocationHistory().append(new FileLocation(file.getParentFile()));
		saveField.setText(file.getName());
		commitButton.doClick();
	}
	
	/**
	 * The current field text becomes the suggested name; the suffix is passed only in file mode.
	 */
	public File getBrowsedFile(Window owner) {
		SaveLocationPane savePane = locationPane;
		String suffix = savePane.getSuffix();
		String title = Strings.Get("IO.DefaultSaveFileDialogTitle");
		File file;
		if(savePane.isDirectory())
			file = MiscFileDialog.saveFolderDialog(null, owner, title, saveField.getText());
		else
			file = MiscFileDialog.saveFileDialog(null, owner, title, saveField.getText(), suffix);		
		return file;
	}

	@Override
	public void setExpanded(boolean b) {
		super.setExpanded(b);
		browseButton.setVisible(b);
	}
	
	@Override
	protected String getNewFolderName() {
		return getNewFolderName(locationPane);
	}

	/**
	 * The loop climbs the owner chain from the pane's window and stops at the first Frame, which
	 * then owns the prompt; frame stays null if there is none. The modal prompt blocks until
	 * closed. On Create, a name already in the current folder (contains not -1) brings up a
	 * warning. Its Cancel (0) throws UserCancelledException and its OK asks again by recursion;
	 * the Cancel button returns null.
	 */
	public static String getNewFolderName(LocationPane locationPane) {
		Frame frame = null;
		for(Window parent = SwingUtilities.getWindowAncestor(locationPane); frame==null && parent!=null; parent = parent.getOwner()) {
			if(parent instanceof Frame)
				frame = (Frame)parent;
		}
		
		JButton create = DialogFooter.createOKButton();
		create.setText(Strings.Get("NovelSavePaneUI.create"));
		
		JButton cancel = DialogFooter.createCancelButton(true);
		cancel.setText(Strings.Get("Cancel"));

		String name;
		// The suggested default name comes from a different string key on macOS.
		if(JVM.isMac) name = Strings.Get("NovelSavePaneUI.macNewFolderName");
		else name = Strings.Get("NovelSavePaneUI.newFolderName");
		JTextField textField = new LocalizedTextField(name);

		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);
		content.add(new LocalizedLabel("NovelSavePaneUI.newFolderPrompt"), c);
		
		c.gridy++;
		content.add(textField, c);
		
		
		
		// A transparent 50 × 5 spacer for the footer's left slot.
		JPanel fluff = new JPanel();
		fluff.setPreferredSize(new Dimension(50, 5));
		fluff.setOpaque(false);
		
		DialogFooter footer = new DialogFooter(new JComponent[] { fluff }, new JComponent[] { create, cancel }, true, create);

		// create is also passed as the footer's default button.
		QDialog dialog = new QDialog(frame, Strings.Get("NovelSavePaneUI.newFolderDialogTitle"), null, content, footer, true);
		
		dialog.pack();
		dialog.setModal(true);
		Window parentWindow = SwingUtilities.getWindowAncestor(locationPane);
		if(parentWindow!=null)
			dialog.setLocationRelativeTo(parentWindow);
		// The dialog is modal, so this call returns only after it closes, and the text below is
		// what the user left in the field.
		dialog.setVisible(true);
		
		name = textField.getText();

		if(dialog.getSelectedButton()==create) {
			IOLocation directory = locationPane.getLocationHistory().getLocation();
			if(directory.contains(name)!=-1) {
				String msg = strings.get("NovelLocationUI.ExistingDirectoryMessage", name);
				String title = strings.get("NovelLocationUI.ExistingDirectoryTitle");
				int v;
				// The warning is owned by the pane's window, which must be either a Frame or a
				// Dialog for these casts.
				if(parentWindow instanceof Frame) {
					v = MessageDialog.showQuestionDialog((Frame)parentWindow, msg, MessageDialog.CANCEL_OK_OPTIONS, title);
				}
				else {
					v = MessageDialog.showQuestionDialog((Dialog)parentWindow, msg, MessageDialog.CANCEL_OK_OPTIONS, title);
				}
				if(v==0) throw new UserCancelledException();
				
				return getNewFolderName(locationPane);
			}
			else {
				return name;
			}
		}
		else {
			return null;
		}
	}
	
	
	/**
	 * This installs all the specific UI stuff.
	 */
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		
		// Uses the sidebar that populateLowerPanel creates, so the layout must already be built by
		// the time this line runs.
		sidebar.syncSidebarToSelectedDirectory();
		
		locationPane.getGraphicCache().addExceptionHandler(exceptionListener);

		// Fixes the width at 180 and keeps the computed height; the minimum equals the preferred
		// size so the box is not squeezed.
		comboBox.setPreferredSize(new Dimension(180, comboBox.getPreferredSize().height));
		comboBox.setMinimumSize(comboBox.getPreferredSize());

		// Add tooltip text...
		comboBox.setToolTipText(strings.get("NovelSavePaneUI.ComboBoxTip"));
		expandButton.setToolTipText(strings.get("NovelSavePaneUI.ExpandButtonTip"));
		newFolderButton.setToolTipText(strings.get("NovelSavePaneUI.NewFolderTip"));
		saveField.setToolTipText(strings.get("NovelSavePaneUI.SaveFieldTip"));
		upButton.setToolTipText(strings.get("NovelSavePaneUI.UpButtonTip"));
		
		// Localize labels...
		saveLabel.setText(strings.get("NovelSavePaneUI.SaveAsLabel"));
		newFolderButton.setText(strings.get("NovelSavePaneUI.NewFolder"));
		commitButton.setText(strings.get("NovelSavePaneUI.SaveButton"));
		cancelButton.setText(strings.get("NovelSavePaneUI.CancelButton"));

		commitButton.setPreferredSize(null);
		cancelButton.setPreferredSize(null);
		
		DialogFooter.normalizeButtons(new JButton[] { commitButton, cancelButton });
		
		Inspector.standardize(comboBox);
		comboBox.setRenderer(new LocalizedRenderer(comboBox.getRenderer()));
		
		LocationBrowserUI browserUI = browser.getUI();
		if(browserUI instanceof TileLocationBrowserUI) {
			JList list = ((TileLocationBrowserUI)browserUI).getList();
			list.setCellRenderer(new LocalizedRenderer(list.getCellRenderer()));
		}
	}
	
	@Override
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		
		// Pairs with the registration in installUI, so the shared static listener does not stay
		// attached to this pane's cache.
		locationPane.getGraphicCache().removeExceptionHandler(exceptionListener);
	}
	
	// Hide the up button depending on a preference, and disable it at restricted folders...
	@Override
	protected void updateUpButton() {
		// The preference controls only visibility; enablement is computed next.
		upButton.setVisible( PreferenceManager.roaming.getBoolean("filechooser.open.displayUpButton", true) );
		
		super.updateUpButton();
		
		// Only a button that super left enabled is checked; it is disabled when the current
		// location's parent is restricted, so the user cannot climb into it.
		if(upButton.isEnabled()) {
			IOLocation loc = locationPane.getLocationHistory().getLocation();
			boolean isRestricted = false;
			isRestricted = NovelOpenPaneUI.isRestricted(loc.getParent());
			upButton.setEnabled(!isRestricted);
		}
	}
	
	// Hide the combobox depending on a preference...
	// Make the combobox stop at restricted folders...
	@Override
	protected void updateComboBox() {
		comboBox.setVisible( PreferenceManager.roaming.getBoolean("filechooser.open.displayComboBox", true) );
		
		// The counter is raised for the whole rebuild and lowered in finally, even if the rebuild
		// throws.
		adjustingComboBox++;
		try {
			comboBox.removeAllItems();
			IOLocation current = locationPane.getLocationHistory().getLocation();
			// Walks up from the current location, adding each ancestor until it reaches the top or
			// a restricted one, which is left out. For example, with "/Users" restricted and the
			// current folder "/Users/a/Docs", the items are Docs and a. If the current folder is
			// itself restricted, the list is empty and the box is disabled.
			while(current!=null) {
				boolean isRestricted = NovelOpenPaneUI.isRestricted(current);
				if(isRestricted)
					current = null;
				if(current!=null) {
					comboBox.addItem(current);
					current = current.getParent();
				}
			}
			comboBox.setEnabled(comboBox.getItemCount()>0);
		}
		finally {
			adjustingComboBox--;
		}
	}
	
	/**
	 * Created by populateLowerPanel; getDefaultDirectory and commitButtonPressed use it.
	 */
	NovelSidebar sidebar;
	public NovelSidebar getSidebar() {
		return sidebar;
	}

	@Override
	protected void populateLowerPanel(JPanel lower) {
		contentLayout = new CardLayout();
		contentPanel = new JPanel(contentLayout);
		sidebar = new NovelSidebar(locationPane);
				
		JPanel upperControlRow = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		upperControlRow.add(upButton, c);
		c.gridx++;
		upperControlRow.add(comboBox, c);
		
		lower.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so this row spans the full width.
		c.gridwidth = 0;
		c.insets = new Insets(5, 5, 5, 5);
		lower.add(upperControlRow, c);

		c.weightx = 0;
		c.weighty = 1;
		c.gridy++;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.VERTICAL;
		lower.add(sidebar, c);
		
		c.weightx = 1;
		c.gridx++;
		c.fill = GridBagConstraints.BOTH;
		lower.add(contentPanel, c);
		
		browser.setPreferredSize(new Dimension(320, 240));
		
		browser.setMinimumSize(new Dimension(300, 200));
		contentPanel.add(browser, "browser");
}

	@Override
	protected void populateUpperPanel(JPanel upper) {
		upper.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(3, 3, 3, 3);
		upper.add(saveLabel, c);

		// Put label and text field in the same cell; only one of them is visible...
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		upper.add(saveField, c);
		upper.add(currentDirectoryLabel, c);

		c.gridx++;
		c.fill = GridBagConstraints.NONE;
		upper.add(expandButton, c);
		
		saveField.setMinimumSize(saveField.getPreferredSize());
	}
	
	@Override
	protected boolean isNewFolderOpened() {
		return true;
	}


	/**
	 * Returns the default directory.  This looks for a client property <code>defaultDirectory</code>,
	 * then the last directory saved to, then the <code>filechooser.publish.directory</code> preference,
	 * then the documents folder, and then the sidebar's file locations.
	 */
	@Override
	public IOLocation getDefaultDirectory() {
		File file = null;
		if(file==null) {
			Object obj = locationPane.getClientProperty("defaultDirectory");
			if(obj instanceof File)
				file = (File)obj;
			else if(obj instanceof IOLocation) {
				return (IOLocation)obj;
			}
			else if(obj!=null)
				throw new RuntimeException("unrecognized class "+obj.getClass().getName());
		}
		
		if(file==null)
			file = lastDirectoryShown;
		
		if(file==null) {
			String key = "filechooser.publish.directory";
			file = PreferenceManager.roaming.getFile(key, null);
		}
					
		if(file!=null && file.exists()) {
			return new FileLocation(file);
		}
			
		File docs = new File(SystemConfiguration.mydocuments);
		if(docs.exists()) {
			return new FileLocation(docs);
		}
		
		// Uses the first file-backed sidebar entry whose location exists; entries that throw
		// IOException when created are skipped.
		SidebarLocation[] locs = sidebar.getSidebarLocations();
		for(int i = 0; i<locs.length; i++) {
			if(locs[i] instanceof FileSidebarLocation) {
				try {
					FileLocation loc = (FileLocation)locs[i].createIOLocation(null);
					if(!loc.exists()) continue;
					return loc;
				}
				catch(IOException e) {
					// skip locations that can't be created
				}
			}
		}
		
		// Reached only when nothing above exists; the documents path is returned even though it
		// was just found missing.
		System.err.println("no default directory was identified");
		return new FileLocation(new File(SystemConfiguration.mydocuments));
	}

}
