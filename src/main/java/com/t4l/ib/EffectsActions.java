package com.t4l.ib;

import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

/**
 * The actions of the effects tools. Each action made with makeAction sends its events to the
 * frame's action listener, which tells them apart by the action object.
 */
public class EffectsActions extends ActionList {

	public EffectsActions(final ActionListener actionListener) {
		super(actionListener);
	}
}
