package com.obberex.plaf;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.LocationPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A save pane with a name field on top and, below it, a browser of the current location that
 * the expand button shows or hides, then the pane's accessory, if it has one.
 */
public class BasicSaveLocationPaneUI extends SaveLocationPaneUI {
	protected JLabel saveLabel = new JLabel();
	protected JButton expandButton = new JButton();
	protected final JPanel upperPanel = new JPanel();
	protected final JPanel lowerPanel = new JPanel();
	/** Holds the pane's accessory, which stays shown when the browser is hidden. */
	protected final JPanel accessoryPanel = new JPanel(new BorderLayout());
	/**
	 * Starts expanded; installGUI applies this to the lower panel.
	 */
	boolean expanded = true;

	public BasicSaveLocationPaneUI(LocationPane pane) {
		super(pane);
		saveLabel.setText(text("SaveAs", "Save As:"));
		commitButton.setText(text("Save", "Save"));
		expandButton.setUI(new BevelButtonUI());
		// The same glyph that setExpanded shows for the expanded state.
		expandButton.setText("\u25b4");
		expandButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setExpanded(!isExpanded());
			}
		});
		// The accessory can change after install, so its slot is rebuilt each time.
		locationPane.addPropertyChangeListener("accessory", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateAccessory();
			}
		});
	}

	/** Puts the pane's current accessory in its place below the browser. */
	protected void updateAccessory() {
		// The previous accessory is removed first so it can't linger beside the new one.
		accessoryPanel.removeAll();
		JComponent accessory = locationPane.getAccessory();
		if (accessory != null) accessoryPanel.add(accessory, BorderLayout.CENTER);
		// Hidden when empty so GridBagLayout gives the row no space.
		accessoryPanel.setVisible(accessory != null);
		accessoryPanel.revalidate();
		Window w = SwingUtilities.getWindowAncestor(locationPane);
		// Resizes the window to the new preferred size. There is no window yet when the pane is
		// not shown.
		if (w != null) w.pack();
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** Shows or hides the lower panel with the browser. */
	public void setExpanded(boolean b) {
		expanded = b;
		expandButton.setText(b ? "\u25b4" : "\u25be");
		lowerPanel.setVisible(b);
		// The new-folder button shows and hides together with the browser.
		newFolderButton.setVisible(b);
		Window w = SwingUtilities.getWindowAncestor(locationPane);
		if (w != null) w.pack();
	}

	@Override
	protected void installGUI(JComponent panel) {
		// Both panels are filled before they are placed in the grid.
		populateUpperPanel(upperPanel);
		populateLowerPanel(lowerPanel);
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		panel.add(upperPanel, c);
		c.gridy++;
		// Only the browser's row takes extra height when the window grows.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(lowerPanel, c);
		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(accessoryPanel, c);
		c.gridy++;
		panel.add(new DialogFooter(getLeftFooterControls(), new JComponent[] { commitButton, cancelButton },
				false, commitButton), c);
		// Applies the initial expanded state.
		lowerPanel.setVisible(expanded);
		// Shows an accessory the pane already had before install.
		updateAccessory();
	}

	/**
	 * Selects the name in the name field, without its suffix.
	 * @param requestFocus whether the field also takes the keyboard focus.
	 */
	public void selectName(boolean requestFocus) {
		String text = saveField.getText();
		int dot = text.lastIndexOf('.');
		// For example, "photo.jpg" selects "photo". A name with no dot, or only a leading one like
		// ".profile", is selected whole.
		saveField.select(0, dot > 0 ? dot : text.length());
		if (requestFocus) saveField.requestFocusInWindow();
	}

	/** Lays out the name field, its label and the expand button. */
	protected void populateUpperPanel(JPanel upper) {
		upper.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		upper.add(saveLabel, c);
		c.gridx++;
		// The name field takes all extra width.
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		upper.add(saveField, c);
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		upper.add(expandButton, c);
	}

	/** Lays out the up button, the combo box and the browser. */
	protected void populateLowerPanel(JPanel lower) {
		lower.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		lower.add(upButton, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		lower.add(comboBox, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		// Sets the browser's initial area, which pack uses for the window size.
		browser.setPreferredSize(new Dimension(420, 260));
		lower.add(browser, c);
	}
}
