package com.t4l.swing;

import java.awt.Color;

import javax.swing.event.ChangeListener;

/**
 * A control the user picks a color from.
 */
public interface ColorPalette {
	public Color getColor();

	public void setColor(Color c);

	/**
	 * Listeners hear when the chosen color changes.
	 */
	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);
}
