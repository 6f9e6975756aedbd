package com.t4l.window;

/**
 * Told when the windows of a closing operation have all been closed.
 */
public interface ClosedWindowsListener {
	public void windowsClosed();
}
