/*
 * Moves the window holding a component by however far the mouse travels on screen during a
 * left-button drag, one step per drag event.
 */
package com.t4l.window;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Lets the user move a window by dragging a component inside it.
 */
public class WindowDragger extends MouseAdapter {
	final Component component;
	Point lastScreenPoint;

	public WindowDragger(Component c) {
		this.component = c;
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) lastScreenPoint = e.getLocationOnScreen();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		lastScreenPoint = null;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (lastScreenPoint == null) return;
		Window w = SwingUtilities.getWindowAncestor(component);
		if (w == null) return;
		Point p = e.getLocationOnScreen();
		Point loc = w.getLocation();
		// Screen points are used because the component moves with the window; e.g. window at
		// (100,100), last point (300,200), now (310,195) gives (110,95).
		w.setLocation(loc.x + p.x - lastScreenPoint.x, loc.y + p.y - lastScreenPoint.y);
		lastScreenPoint = p;
	}
}
