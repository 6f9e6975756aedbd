package com.t4l.swing;

import com.obberex.swing.DialogFooter;
import com.t4l.i18n.LocalizedString;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A group of choices shown as a header, rows of large action buttons, and extra controls below
 * them; footer controls are placed elsewhere by the owner.
 */
public abstract class ButtonGrid {
	/**
	 * Built once by getBody() and reused by every later call.
	 */
	JPanel body;

	/** The action buttons, by row. */
	public abstract AbstractButton[][] getActionButtons();

	/** The controls shown below the buttons, or null. */
	public abstract JComponent getControls();

	/** Controls the owner places in its footer. */
	public abstract JComponent[] getFooterControls();

	public abstract LocalizedString getHeader();

	/** Brings the controls in step with the current state. */
	public abstract void updateControls();

	/** Adds a listener to every action button. */
	public void addActionButtonActionListener(ActionListener l) {
		for (AbstractButton[] row : getActionButtons()) {
			for (AbstractButton b : row) {
				b.addActionListener(l);
			}
		}
	}

	/**
	 * Shows the grid in a modal dialog, with the footer controls and a cancel button; pressing an
	 * action button closes the dialog.
	 */
	public void showDialog(Frame owner) {
		LocalizedString header = getHeader();
		final JDialog dialog = new JDialog(owner, header == null ? null : header.getLocalizedText(), true);
		JButton cancel = DialogFooter.createCancelButton(true);
		DialogFooter footer = new DialogFooter(getFooterControls(), new JComponent[] { cancel }, true, null);
		// The listener only hides the dialog, which ends the modal setVisible(true) below.
		ActionListener close = e -> dialog.setVisible(false);
		addActionButtonActionListener(close);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(getBody(), BorderLayout.CENTER);
		content.add(footer, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		try {
			// This blocks until an action button, cancel or closing hides the dialog.
			dialog.setVisible(true);
		} finally {
			// The listener is removed so that the buttons, which are kept for later use, no longer
			// close this dialog.
			for (AbstractButton[] row : getActionButtons()) {
				for (AbstractButton b : row) {
					b.removeActionListener(close);
				}
			}
			// The body is taken out of the dialog so the cached panel has no parent when it is
			// next used.
			dialog.getContentPane().remove(body);
			dialog.dispose();
		}
	}

	/** The panel with the header, the buttons and the controls (made once). */
	public JComponent getBody() {
		// Later calls return the same panel and do not run updateControls() again.
		if (body != null) return body;
		body = new JPanel(new GridBagLayout());
		body.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 4, 4, 4);
		LocalizedString header = getHeader();
		if (header != null) {
			JLabel label = new JLabel(header.getLocalizedText());
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			body.add(label, c);
			// With no header, the grid takes row 0.
			c.gridy++;
		}
		c.anchor = GridBagConstraints.CENTER;
		JPanel grid = new JPanel(new GridBagLayout());
		grid.setOpaque(false);
		AbstractButton[][] buttons = getActionButtons();
		GridBagConstraints c2 = new GridBagConstraints();
		c2.insets = new Insets(2, 2, 2, 2);
		// Rows may hold different numbers of buttons.
		for (int y = 0; y < buttons.length; y++) {
			for (int x = 0; x < buttons[y].length; x++) {
				c2.gridx = x;
				c2.gridy = y;
				grid.add(buttons[y][x], c2);
			}
		}
		body.add(grid, c);
		JComponent controls = getControls();
		if (controls != null) {
			c.gridy++;
			c.anchor = GridBagConstraints.WEST;
			body.add(controls, c);
		}
		updateControls();
		return body;
	}
}
