package com.t4l.action;

import java.util.EventListener;

/**
 * Told about each action an ActionManager does, undoes or redoes.
 */
public interface ActionManagerListener extends EventListener {
	/**
	 * One call per action; getType tells whether it was done, undone or redone.
	 */
	public void actionPerformed(ActionManagerEvent e);
}
