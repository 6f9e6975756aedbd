package com.t4l.swing;

import java.awt.Component;
import java.util.Stack;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu that copies another menu: its text and icon, and its items as MimicMenuItems (taken
 * from the given stacks of unused ones when possible).
 */
public class MimicMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	/**
	 * The stacks are shared with nested submenus, so their items are recycled too.
	 */
	public MimicMenu(JMenu original, Stack<MimicMenuItem> items, Stack<MimicCheckBoxMenuItem> checkBoxes) {
		assign(original, items, checkBoxes);
	}

	/** Makes this menu copy another one; its old items go back on the stacks. */
	public void assign(JMenu original, Stack<MimicMenuItem> items, Stack<MimicCheckBoxMenuItem> checkBoxes) {
		// Old items go back on the stacks before removeAll, so reassigning reuses them instead of
		// creating new ones. Submenus are not recycled.
		for (Component c : getMenuComponents()) {
			if (c instanceof MimicCheckBoxMenuItem) {
				checkBoxes.push((MimicCheckBoxMenuItem) c);
			} else if (c instanceof MimicMenuItem) {
				items.push((MimicMenuItem) c);
			}
		}
		removeAll();
		setText(original.getText());
		setIcon(original.getIcon());
		setEnabled(original.isEnabled());
		for (Component c : original.getMenuComponents()) {
			// JMenu and JCheckBoxMenuItem are both JMenuItems, so they must be tested before
			// JMenuItem.
			if (c instanceof JMenu) {
				add(new MimicMenu((JMenu) c, items, checkBoxes));
			} else if (c instanceof JCheckBoxMenuItem) {
				MimicCheckBoxMenuItem m;
				if (checkBoxes.isEmpty()) {
					m = new MimicCheckBoxMenuItem((JCheckBoxMenuItem) c);
				} else {
					m = checkBoxes.pop();
					m.assign((JCheckBoxMenuItem) c);
				}
				add(m);
			} else if (c instanceof JMenuItem) {
				MimicMenuItem m;
				if (items.isEmpty()) {
					m = new MimicMenuItem((JMenuItem) c);
				} else {
					m = items.pop();
					m.assign((JMenuItem) c);
				}
				add(m);
			} else if (c instanceof javax.swing.JSeparator) {
				addSeparator();
			}
		}
	}
}
