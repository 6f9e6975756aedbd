package com.t4l.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * An action that clicks a button (such as for a keyboard shortcut), if the button is enabled.
 */
public class ClickAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	final AbstractButton button;
	final boolean requireShowing;

	/** @param requireShowing whether the button is clicked only while it is on the screen. */
	public ClickAction(AbstractButton button, boolean requireShowing) {
		this.button = button;
		this.requireShowing = requireShowing;
	}

	public void actionPerformed(ActionEvent e) {
		// Does nothing if there is no button or it is disabled.
		if (button == null || !button.isEnabled()) return;
		if (requireShowing && !button.isShowing()) return;
		// Fires the button's listeners as if it were pressed.
		button.doClick();
	}
}
