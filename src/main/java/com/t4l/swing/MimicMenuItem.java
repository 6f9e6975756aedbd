package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu item that copies another item (its text, icon, enabled state and accelerator) and,
 * when chosen, clicks that item. Used to show the same items in a second menu.
 */
public class MimicMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	JMenuItem original;

	public MimicMenuItem(JMenuItem original) {
		// The listener reads the field at click time, so assign can redirect clicks without adding
		// another listener.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// doClick(0) fires the original's action with no visible press delay.
				if (MimicMenuItem.this.original != null) MimicMenuItem.this.original.doClick(0);
			}
		});
		assign(original);
	}

	/** Makes this item copy another one. */
	public void assign(JMenuItem item) {
		original = item;
		setText(item.getText());
		setIcon(item.getIcon());
		setEnabled(item.isEnabled());
		setAccelerator(item.getAccelerator());
		setToolTipText(item.getToolTipText());
		setVisible(item.isVisible());
	}
}
