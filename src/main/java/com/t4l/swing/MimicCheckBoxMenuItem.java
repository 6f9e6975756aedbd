package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that copies another one (text, icon, enabled and selected states) and,
 * when chosen, clicks that item.
 */
public class MimicCheckBoxMenuItem extends MimicMenuItem {
	private static final long serialVersionUID = 1L;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
		super(original);
		// A toggle model lets the selected state be held. The super constructor only ran
		// assign(JMenuItem), so the check state is copied again here.
		setModel(new javax.swing.JToggleButton.ToggleButtonModel());
		assign(original);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The item shows the original's state after the click rather than its own toggled
				// one.
				setSelected(MimicCheckBoxMenuItem.this.original.isSelected());
			}
		});
	}

	public void assign(JCheckBoxMenuItem item) {
		super.assign(item);
		setSelected(item.isSelected());
	}
}
