package com.t4l.io.novel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.util.Strings;

/** The form of the dialog that adds or edits a sidebar location. */
public abstract class SidebarLocationEditor extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every row; addRow moves gridy down one per call, so rows appear in call order.
	 */
	protected final GridBagConstraints constraints = new GridBagConstraints();

	public SidebarLocationEditor() {
		super(new GridBagLayout());
		constraints.gridx = 0;
		constraints.gridy = 0;
		// A 3 pixel gap on each side of every cell.
		constraints.insets = new Insets(3, 3, 3, 3);
	}

	/** The location the form describes. */
	public abstract SidebarLocation getSidebarLocation();

	/** The string table's text for the key, or the key itself. */
	protected static String text(String key) {
		String s = Strings.Get(key);
		return s == null ? key : s;
	}

	/** Adds a row: a label and a field. */
	protected void addRow(String labelKey, JComponent field) {
		constraints.gridx = 0;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		// A null key gives an empty label, so the field still lands in column 1, as for a checkbox
		// or message row.
		add(new JLabel(labelKey == null ? "" : text(labelKey)), constraints);
		constraints.gridx = 1;
		// Only the field column takes extra width.
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		add(field, constraints);
		constraints.gridy++;
	}
}
