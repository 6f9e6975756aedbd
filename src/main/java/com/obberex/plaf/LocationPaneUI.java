package com.obberex.plaf;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationBrowser;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.LocationPane;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;

/**
 * The base of the UIs of LocationPanes: a browser of the current location, an up button, a
 * combo box of the current location and its parents, a new folder button, and the commit and
 * cancel buttons that close the pane's dialog.
 */
public abstract class LocationPaneUI extends ComponentUI {
	/**
	 * The same pane the subclasses read; SaveLocationPaneUI keeps its own copy typed as
	 * SaveLocationPane.
	 */
	protected LocationPane locationPane;
	protected LocationBrowser browser;
	protected JButton upButton = new JButton();
	protected JButton newFolderButton = new JButton();
	protected JButton commitButton = new JButton();
	protected JButton cancelButton = new JButton();
	protected JComboBox comboBox = new JComboBox();
	/** While above zero, changes of the combo box are not acted on. */
	protected int adjustingComboBox = 0;

	/**
	 * When the location changes, the selection belongs to the previous folder, so it is cleared
	 * before the controls are updated.
	 */
	final ChangeListener historyListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			locationPane.getSelectionModel().clearSelection();
			updateUpButton();
			updateComboBox();
			updateCommitButton();
		}
	};

	final ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateCommitButton();
		}
	};

	public LocationPaneUI(LocationPane pane) {
		this.locationPane = pane;
		browser = new LocationBrowser(pane);
		browser.setUI(new TileLocationBrowserUI(browser));
		upButton.setText(text("LocationPane.Up", "Up"));
		newFolderButton.setText(text("LocationPane.NewFolder", "New Folder"));
		commitButton.setText(text("OK", "OK"));
		cancelButton.setText(text("Cancel", "Cancel"));
		comboBox.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// Shows a location by its name; any other item keeps the default rendering.
				Object shown = value instanceof IOLocation ? ((IOLocation) value).getName() : value;
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				IOLocation loc = getHistory().getLocation();
				// Does nothing without a current location or at a root, where getParent is null.
				if (loc != null && loc.getParent() != null) getHistory().append(loc.getParent());
			}
		});
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set while updateComboBox refills the items. Removing and adding items fires this
				// listener, and acting on that would append to the history from inside a history
				// change.
				if (adjustingComboBox > 0) return;
				Object o = comboBox.getSelectedItem();
				// Choosing the entry that is already current appends nothing, so reselecting adds
				// no history entry.
				if (o instanceof IOLocation && !o.equals(getHistory().getLocation())) {
					getHistory().append((IOLocation) o);
				}
			}
		});
		newFolderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewFolder();
			}
		});
		commitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (commitButtonPressed()) locationPane.closeDialog(true);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				locationPane.closeDialog(false);
			}
		});
	}

	/**
	 * The localized text for the key, or the fallback when Strings has none.
	 */
	static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	LocationHistory getHistory() {
		return locationPane.getLocationHistory();
	}

	@Override
	public void installUI(JComponent c) {
		// The default directory is appended before the listeners below are added, so it raises no
		// history event here; the update calls at the end set the first state instead.
		if (getHistory().getLocation() == null) {
			IOLocation dir = getDefaultDirectory();
			if (dir != null) getHistory().append(dir);
		}
		installGUI(c);
		// The double-click commit needs the tile list, so it is only added while the browser uses
		// TileLocationBrowserUI.
		if (browser.getUI() instanceof TileLocationBrowserUI) {
			final javax.swing.JList list = ((TileLocationBrowserUI) browser.getUI()).getList();
			list.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (e.getClickCount() != 2) return;
					int index = list.locationToIndex(e.getPoint());
					if (index < 0) return;
					// doClick goes through commitButtonPressed like a real press, so subclasses
					// still decide whether the dialog closes.
					IOLocation loc = (IOLocation) list.getModel().getElementAt(index);
					// a double-clicked folder is opened by the browser; a file is chosen
					if (!loc.isDirectory() && commitButton.isEnabled()) commitButton.doClick();
				}
			});
		}
		getHistory().addChangeListener(historyListener);
		locationPane.getSelectionModel().addChangeListener(selectionListener);
		updateUpButton();
		updateComboBox();
		updateCommitButton();
	}

	@Override
	public void uninstallUI(JComponent c) {
		// Detaches from the pane's models so a replaced UI stops updating its controls; removeAll
		// drops what installGUI added.
		getHistory().removeChangeListener(historyListener);
		locationPane.getSelectionModel().removeChangeListener(selectionListener);
		c.removeAll();
	}

	/** Lays out the components of this UI in the pane. */
	protected abstract void installGUI(JComponent panel);

	/** The controls placed on the left of the footer. */
	protected JComponent[] getLeftFooterControls() {
		return new JComponent[] { newFolderButton };
	}

	/** The directory shown first: the user's home folder. */
	public IOLocation getDefaultDirectory() {
		return new FileLocation(new File(System.getProperty("user.home")));
	}

	protected void updateUpButton() {
		IOLocation loc = getHistory().getLocation();
		upButton.setEnabled(loc != null && loc.getParent() != null);
	}

	protected void updateComboBox() {
		// The counter is reset in finally even if filling fails, so the combo box listener works
		// again afterwards.
		adjustingComboBox++;
		try {
			comboBox.removeAllItems();
			IOLocation current = getHistory().getLocation();
			// The current location comes first, then each parent up to the root. Without a current
			// location the box is empty and disabled.
			while (current != null) {
				comboBox.addItem(current);
				current = current.getParent();
			}
			comboBox.setEnabled(comboBox.getItemCount() > 0);
		} finally {
			adjustingComboBox--;
		}
	}

	protected void updateCommitButton() {
		// Here any current location can be committed; subclasses narrow this.
		commitButton.setEnabled(getHistory().getLocation() != null);
	}

	/**
	 * Called when the commit button is pressed.
	 * @return true if the pane's dialog should close as approved.
	 */
	protected boolean commitButtonPressed() {
		// Approves only with a current location; otherwise the dialog stays open.
		return getHistory().getLocation() != null;
	}

	/** Asks for the name of a new folder; null if the user cancelled. */
	protected String getNewFolderName() {
		return JOptionPane.showInputDialog(locationPane, text("LocationPane.NewFolderName", "Folder name:"));
	}

	/** Whether a new folder is opened once it is made. */
	protected boolean isNewFolderOpened() {
		return false;
	}

	void createNewFolder() {
		IOLocation dir = getHistory().getLocation();
		if (dir == null) return;
		String name = getNewFolderName();
		// Cancel or a blank name makes no folder. The name is trimmed before use.
		if (name == null || name.trim().length() == 0) return;
		try {
			IOLocation folder = dir.getChild(name.trim());
			folder.mkdir();
			if (isNewFolderOpened()) {
				getHistory().append(folder);
			} else {
				// When the new folder is not opened, the browser is refreshed so the folder shows
				// in the current listing.
				browser.refresh(true, true);
			}
		} catch (IOException e) {
			// A failed create is reported with its message and leaves the history unchanged.
			JOptionPane.showMessageDialog(locationPane, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		}
	}
}
