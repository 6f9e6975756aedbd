package com.t4l.editor.widgets;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JPanel;

/**
 * A labelled control that places itself in a grid-bag panel and passes its events on to the
 * listeners registered with it.
 */
public interface Widgets {

	/**
	 * Adds this widget's components to the panel, advancing the constraints along the given
	 * SwingConstants orientation.
	 */
	public void addToPanel(JPanel panel, GridBagConstraints c, int orientation);

	/** Returns a new panel that holds just this widget. */
	public JPanel getPanel();

	/**
	 * Listeners and events are untyped Objects, so nothing here checks that a listener fits the
	 * events a widget fires.
	 */
	public void addListener(Object listener);

	public void removeListener(Object listener);

	/** Passes the event on to every registered listener. */
	public void fireListener(Object event);

	public void setVisible(boolean b);

	public void setListFontSize(float s);

	public Font getFont();

	public void setFont(Font font);

	public void setSelectedIndex(int i);
}
