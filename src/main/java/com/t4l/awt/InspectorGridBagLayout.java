/*
 * Each add method builds constraints for the current row, adds its components, then calls endRow.
 * endRow moves the row counter on and places a filler panel in the next grid row. The filler takes
 * all spare height, so the rows stay packed at the top. The first row gets the border's top inset
 * and later rows get the row gap. Column 0 gets the border's left inset, the rightmost component
 * gets the right inset, and the filler carries the bottom inset. Changes to the gap or insets only
 * affect rows added afterwards.
 */
package com.t4l.awt;

import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * An InspectorLayout that places rows in a three-column GridBagLayout on a panel: labels on the
 * left (right-aligned), controls in the middle, extra components on the right. Rows pack at the
 * top of the panel.
 */
public class InspectorGridBagLayout implements InspectorLayout {
	/**
	 * The layout manager of this panel is replaced in the constructor, so callers should add rows
	 * only through this object.
	 */
	protected final JComponent panel;

	/**
	 * Grid row that the next added row goes into; the filler always occupies this row.
	 */
	protected int row = 0;

	protected int rowGap = 4;

	protected Insets borderInsets = new Insets(4, 4, 4, 4);

	protected HeaderLabelFactory headerFactory;

	/**
	 * Empty transparent panel that takes the vertical slack below the last row.
	 */
	private final JComponent filler = new JPanel();

	public InspectorGridBagLayout(JComponent panel) {
		this.panel = panel;
		filler.setOpaque(false);
		panel.setLayout(new GridBagLayout());
		// Placed at once so that an empty panel already has its bottom inset and top packing.
		placeFiller();
	}

	public JComponent getPanel() {
		return panel;
	}

	public void setRowGap(int gap) {
		rowGap = gap;
	}

	public void setBorderInsets(int top, int left, int bottom, int right) {
		borderInsets = new Insets(top, left, bottom, right);
	}

	public void setHeaderFactory(HeaderLabelFactory f) {
		headerFactory = f;
	}

	/** Places the components side by side in one transparent panel. */
	public static JComponent bundle(JComponent[] components) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		// Puts a 3-pixel gap after each component; the last one gets no gap.
		c.insets = new Insets(0, 0, 0, 3);
		c.anchor = GridBagConstraints.WEST;
		for (int a = 0; a < components.length; a++) {
			c.gridx = a;
			if (a == components.length - 1)
				c.insets = new Insets(0, 0, 0, 0);
			p.add(components[a], c);
		}
		return p;
	}

	private GridBagConstraints constraints(int x) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = row;
		// With the default insets, row 0, column 0 gets insets (4, 4, 0, 3), and row 2, column 1
		// gets (4, 3, 0, 3).
		int left = x == 0 ? borderInsets.left : 3;
		int top = row == 0 ? borderInsets.top : rowGap;
		c.insets = new Insets(top, left, 0, 3);
		return c;
	}

	private void placeFiller() {
		// The filler is removed and added again with the new gridy, so it sits below the newest
		// row.
		panel.remove(filler);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		// Only the filler has vertical weight, so all extra height goes below the rows.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, borderInsets.bottom, 0);
		panel.add(filler, c);
	}

	private void endRow() {
		row++;
		placeFiller();
		// Revalidates so that the new row is laid out without a separate call.
		panel.revalidate();
	}

	public void addGap() {
		GridBagConstraints c = constraints(0);
		c.gridwidth = 3;
		// The strut is twice the row gap, e.g. 8 pixels with the default gap of 4.
		panel.add(Box.createVerticalStrut(rowGap * 2), c);
		endRow();
	}

	public void addRow(JComponent j, int anchor, boolean stretch) {
		GridBagConstraints c = constraints(0);
		c.gridwidth = 3;
		c.weightx = 1;
		// The component spans all three columns, so it takes the border's right inset.
		c.insets.right = borderInsets.right;
		if (anchor == SwingConstants.LEFT) {
			c.anchor = GridBagConstraints.WEST;
		} else if (anchor == SwingConstants.RIGHT) {
			c.anchor = GridBagConstraints.EAST;
		} else {
			c.anchor = GridBagConstraints.CENTER;
		}
		if (stretch)
			c.fill = GridBagConstraints.HORIZONTAL;
		// A null component still uses up a row, leaving it blank.
		if (j != null)
			panel.add(j, c);
		endRow();
	}

	/** Adds a row with a label and several controls side by side. */
	public void addRow(JComponent controlLabel, JComponent[] controls) {
		addRow(controlLabel, bundle(controls), false);
	}

	public void addRow(JComponent controlLabel, JComponent control, boolean stretch) {
		addRow(controlLabel, control, stretch, null);
	}

	public void addRow(JComponent controlLabel, JComponent control, boolean stretch, JComponent trailing) {
		GridBagConstraints c = constraints(0);
		c.anchor = GridBagConstraints.EAST;
		if (controlLabel != null)
			panel.add(controlLabel, c);

		// weightx 1 makes column 1 absorb the extra width, which keeps labels at their preferred
		// width.
		c = constraints(1);
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		if (stretch)
			c.fill = GridBagConstraints.HORIZONTAL;
		// Without a trailing component, the control also spans column 2 and keeps the right
		// border.
		if (trailing == null) {
			c.gridwidth = 2;
			c.insets.right = borderInsets.right;
		}
		if (control != null)
			panel.add(control, c);

		if (trailing != null) {
			c = constraints(2);
			c.anchor = GridBagConstraints.WEST;
			c.insets.right = borderInsets.right;
			panel.add(trailing, c);
		}
		endRow();
	}

	public void addLabel(LocalizedString text) {
		// Uses the header factory when one is set, otherwise a plain label.
		JComponent label = headerFactory != null ? headerFactory.createHeader(text) : new LocalizedLabel(text);
		GridBagConstraints c = constraints(0);
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		// The header starts flush at the panel's left edge, without the left border inset.
		c.insets.left = 0;
		panel.add(label, c);
		endRow();
	}

	public JSeparator addSeparator() {
		JSeparator s = new JSeparator();
		GridBagConstraints c = constraints(0);
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.right = borderInsets.right;
		panel.add(s, c);
		endRow();
		return s;
	}

	public void clear() {
		// This also removes the filler, which placeFiller then puts back at row 0.
		panel.removeAll();
		row = 0;
		placeFiller();
		panel.revalidate();
		panel.repaint();
	}
}
