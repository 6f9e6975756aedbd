/*
 * Lays out an open dialog and changes when it may close. The up button and the location combo box
 * share a top row, the browser fills the middle, and a footer holds the new-folder button on the
 * left with Open and Cancel on the right. The commit button follows the pane's selection rather
 * than the current location. Committing a single navigable folder moves into it and keeps the
 * dialog open; any other non-empty selection closes the dialog as approved.
 */
package com.obberex.plaf;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The UI of a pane that opens locations: opening a selected folder navigates into it, and
 * selected files approve the dialog.
 */
public class OpenLocationPaneUI extends LocationPaneUI {
	public OpenLocationPaneUI(LocationPane pane) {
		super(pane);
		// Replaces the "OK" text set by the superclass constructor, so it has to come after
		// super(pane).
		commitButton.setText(text("Open", "Open"));
	}

	@Override
	protected void installGUI(JComponent panel) {
		panel.setLayout(new GridBagLayout());
		JPanel top = new JPanel(new GridBagLayout());
		// In the top row the up button keeps its natural size, while weightx 1 and horizontal fill
		// let the combo box take all extra width.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		top.add(upButton, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		top.add(comboBox, c);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// These constraints are reused for all three rows of the panel, so each row keeps the
		// 5-pixel insets.
		c.insets = new Insets(5, 5, 5, 5);
		panel.add(top, c);
		c.gridy++;
		// Only the browser row has vertical weight, so the browser takes all extra height when the
		// dialog is resized.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		browser.setPreferredSize(new java.awt.Dimension(420, 280));
		panel.add(browser, c);
		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new DialogFooter(getLeftFooterControls(), new JComponent[] { commitButton, cancelButton },
				false, commitButton), c);
	}

	@Override
	protected void updateCommitButton() {
		// The history listener clears the selection on every move, so after navigating this stays
		// disabled until something is picked.
		commitButton.setEnabled(!locationPane.getSelectionModel().isEmpty());
	}

	@Override
	protected boolean commitButtonPressed() {
		IOLocation[] sel = locationPane.getSelectionModel().getSelection();
		// With nothing selected, the press does nothing and the dialog stays open.
		if (sel.length == 0) return false;
		// Returning false keeps the dialog open on the new folder; two selected folders, or any
		// file, fall through and approve.
		if (sel.length == 1 && sel[0].isDirectory() && sel[0].isNavigable()) {
			locationPane.getLocationHistory().append(sel[0]);
			return false;
		}
		return true;
	}
}
