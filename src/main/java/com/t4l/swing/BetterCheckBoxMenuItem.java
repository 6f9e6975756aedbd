/*
 * Every constructor hands its arguments straight to JCheckBoxMenuItem, so this item behaves
 * exactly like one and only gives the program its own type.
 */
package com.t4l.swing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * The program's check box menu item.
 */
public class BetterCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;

	public BetterCheckBoxMenuItem() {
		super();
	}

	public BetterCheckBoxMenuItem(String text) {
		super(text);
	}

	public BetterCheckBoxMenuItem(String text, boolean selected) {
		super(text, selected);
	}

	public BetterCheckBoxMenuItem(Action a) {
		super(a);
	}
}
