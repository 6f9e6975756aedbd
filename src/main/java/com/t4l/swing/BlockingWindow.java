package com.t4l.swing;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * A transparent pane laid over a window (as its glass pane, or in its layered pane) that, while
 * visible, takes every mouse and key event so the window cannot be used.
 */
public class BlockingWindow extends JComponent {
	private static final long serialVersionUID = 1L;

	public BlockingWindow() {
		setOpaque(false);
		// Empty listeners still make this component receive the events, so the components under it
		// do not.
		MouseAdapter m = new MouseAdapter() {
		};
		addMouseListener(m);
		addMouseMotionListener(m);
		addMouseWheelListener(m);
		addKeyListener(new KeyAdapter() {
		});
		// This stops Tab from moving focus out of the blocked window.
		setFocusTraversalKeysEnabled(false);
		setVisible(false);
	}

	/** Blocks the window, with the wait cursor. */
	public void block() {
		block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void block(Cursor cursor) {
		setCursor(cursor);
		setVisible(true);
		// Takes focus so key events come here instead of to the window's other components.
		requestFocusInWindow();
	}

	public void unblock() {
		setVisible(false);
	}
}
