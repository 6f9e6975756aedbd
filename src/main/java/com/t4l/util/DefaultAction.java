package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action named by a key of the string table, which passes its events on to one
 * listener. The key is also the action command of its events.
 */
public class DefaultAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	ActionListener actionListener;

	public DefaultAction(String key, Icon icon) {
		// The table's text is the shown name; a key with no entry is shown as itself.
		super(Strings.Get(key) != null ? Strings.Get(key) : key, icon);
		putValue(Action.ACTION_COMMAND_KEY, key);
	}

	public void setActionListener(ActionListener l) {
		actionListener = l;
	}

	public ActionListener getActionListener() {
		return actionListener;
	}

	public void actionPerformed(ActionEvent e) {
		// Without a listener, events are silently dropped.
		if (actionListener != null)
			actionListener.actionPerformed(e);
	}
}
