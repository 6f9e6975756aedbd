package com.t4l.awt;

import java.awt.Rectangle;

/** Something that repaints the area where objects are shown. */
public interface Repaintable {
	public void repaintAll();

	public void repaint(Object obj);

	/**
	 * Like repaint(Object), but for several objects at once.
	 */
	public void repaint(Object[] obj);

	public void repaint(Rectangle r);

	/** The area the objects cover on screen. */
	public Rectangle getBounds(Object[] obj);
}
