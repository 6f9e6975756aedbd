package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

/**
 * A check box menu item that copies another one (text, icon, enabled and selected states) and,
 * when chosen, clicks that item.
 */
public class MimicCheckBoxMenuItem extends MimicMenuItem {
	private static final long serialVersionUID = 1L;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
		super(original);
		setModel(new javax.swing.JToggleButton.ToggleButtonModel());
		assign(original);
		// Listeners are told last-added first, so this one runs before the original is clicked;
		// the state is taken once the original has been clicked.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setSelected(MimicCheckBoxMenuItem.this.original.isSelected());
					}
				});
			}
		});
	}

	public void assign(JCheckBoxMenuItem item) {
		super.assign(item);
		setSelected(item.isSelected());
	}
}
