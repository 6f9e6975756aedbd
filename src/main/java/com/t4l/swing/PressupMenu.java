package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * A popup menu shown while a button is held down: releasing the mouse over an item chooses it.
 * If hasDefault, releasing the mouse over the button itself chooses the first item.
 */
public class PressupMenu extends FixedPopupMenu {
	private static final long serialVersionUID = 1L;

	final AbstractButton button;
	final boolean hasDefault;

	public PressupMenu(String label, AbstractButton button, boolean hasDefault) {
		super(label);
		this.button = button;
		this.hasDefault = hasDefault;
		// A mouse press that starts on the button reports its release to the button, even over the
		// menu, so the choice is made here.
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Releases only matter while the menu is shown.
				if (!isVisible()) return;
				MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
				MenuElement last = path.length == 0 ? null : path[path.length - 1];
				// An armed item is the one under the mouse. The menu is hidden before the item's
				// action runs.
				if (last instanceof JMenuItem && ((JMenuItem) last).isArmed()) {
					setVisible(false);
					((JMenuItem) last).doClick(0);
				} else if (PressupMenu.this.hasDefault && getComponentCount() > 0
						&& getComponent(0) instanceof JMenuItem && PressupMenu.this.button.contains(e.getPoint())) {
					// let go over the button itself: the first item is the default choice
					setVisible(false);
					((JMenuItem) getComponent(0)).doClick(0);
				}
			}
		});
	}
}
