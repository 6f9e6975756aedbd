package com.obberex.awt;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

/** Follows the mouse buttons across the whole application. */
public class MouseTracker {
	private static int pressedButtons = 0;

	private static boolean installed = false;

	private static synchronized void install() {
		if (installed)
			return;
		installed = true;
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				MouseEvent e = (MouseEvent) event;
				synchronized (MouseTracker.class) {
					if (e.getID() == MouseEvent.MOUSE_PRESSED) {
						pressedButtons++;
					} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
						pressedButtons = Math.max(0, pressedButtons - 1);
					}
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK);
	}

	static {
		install();
	}

	/** Whether a mouse button is held down. */
	public static synchronized boolean isButtonPressed() {
		return pressedButtons > 0;
	}
}
