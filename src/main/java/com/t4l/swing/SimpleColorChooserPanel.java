/*
 * Wraps a JColorChooser and keeps a saved color apart from the chooser's current one. save copies
 * the current color into the saved one, load puts the saved color back, and isDirty compares the
 * two. Each change in the chooser's selection model is passed on to this panel's own change
 * listeners, including changes made through setColor and load.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lets the user pick a color. The saved color is the one load() returns to and save() keeps;
 * change listeners hear of every new color picked.
 */
public class SimpleColorChooserPanel extends SaveablePanel {
	private static final long serialVersionUID = 1L;

	final JColorChooser chooser;
	Color savedColor;
	final Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

	public SimpleColorChooserPanel() {
		this(Color.white);
	}

	public SimpleColorChooserPanel(Color color) {
		super();
		savedColor = color;
		chooser = new JColorChooser(color);
		// An empty panel replaces the chooser's default preview area.
		chooser.setPreviewPanel(new javax.swing.JPanel());
		chooser.getSelectionModel().addChangeListener(e -> fireChangeListeners());
		setLayout(new BorderLayout());
		add(chooser, BorderLayout.CENTER);
	}

	public Color getColor() {
		return chooser.getColor();
	}

	public void setColor(Color c) {
		// A null color is ignored, and a color equal to the current one makes no call on the
		// chooser.
		if (c != null && !c.equals(chooser.getColor())) chooser.setColor(c);
	}

	public Color getSavedColor() {
		return savedColor;
	}

	/** Makes c the saved color and the current one. */
	public void setSavedColor(Color c) {
		// A null c is stored as the saved color but leaves the current color as it is, because
		// setColor ignores null; isDirty then returns true.
		savedColor = c;
		setColor(c);
	}

	public String getDialogTitle() {
		// Falls back to the general dialog title string when the panel's own key gives null.
		String s = Strings.Get("SimpleColorChooserPanel.DialogTitle");
		return s == null ? Strings.Get("dialogTitle") : s;
	}

	@Override
	public void load() {
		setColor(savedColor);
	}

	public boolean save() {
		savedColor = getColor();
		return true;
	}

	public boolean isDirty() {
		// A null saved color always counts as dirty.
		return savedColor == null || !savedColor.equals(getColor());
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		// The loop runs over a copy, so a listener may add or remove listeners during the loop.
		for (ChangeListener l : changeListeners.toArray(new ChangeListener[0])) {
			l.stateChanged(e);
		}
	}
}
