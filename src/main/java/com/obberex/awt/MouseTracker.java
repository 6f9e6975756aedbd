package com.obberex.awt;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Follows the mouse buttons across the whole application. Every mouse event carries the buttons
 * held at that moment; a drag and drop, which takes the release for itself, ends with none held.
 */
public class MouseTracker {
	private static final int BUTTONS = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK
			| InputEvent.BUTTON3_DOWN_MASK;

	private static boolean pressed = false;

	private static boolean installed = false;

	/**
	 * The installed flag makes repeat calls do nothing, so the listeners are added only once.
	 */
	private static synchronized void install() {
		if (installed)
			return;
		installed = true;
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				// The mask below admits only mouse and mouse motion events, so this cast holds.
				MouseEvent e = (MouseEvent) event;
				synchronized (MouseTracker.class) {
					pressed = (e.getModifiersEx() & BUTTONS) != 0;
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		DragSource.getDefaultDragSource().addDragSourceListener(new DragSourceAdapter() {
			// The drop consumes the release, so no mouse event clears the flag; without this it
			// would stay true.
			public void dragDropEnd(DragSourceDropEvent e) {
				synchronized (MouseTracker.class) {
					pressed = false;
				}
			}
		});
	}

	static {
		// Runs when the class loads. Until then, and until the first mouse event, pressed reads
		// false.
		install();
	}

	/** Whether a mouse button is held down. */
	public static synchronized boolean isButtonPressed() {
		return pressed;
	}
}
