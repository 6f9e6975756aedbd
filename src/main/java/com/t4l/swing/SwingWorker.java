package com.t4l.swing;

import javax.swing.SwingUtilities;

/**
 * Runs construct() in a new thread, then finished() in the event dispatch thread.
 */
public abstract class SwingWorker {
	/**
	 * Written by the worker thread and read by others, so it is only accessed through the
	 * synchronized getValue() and setValue().
	 */
	private Object value;
	private Thread thread;

	/** The work done in the background; its result is returned by get(). */
	public abstract Object construct();

	/** Called in the event dispatch thread once construct() returns. */
	public void finished() {
	}

	protected synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object x) {
		value = x;
	}

	public void start() {
		thread = new Thread("SwingWorker") {
			@Override
			public void run() {
				try {
					setValue(construct());
				} finally {
					SwingUtilities.invokeLater(() -> finished());
				}
			}
		};
		thread.start();
	}

	public void interrupt() {
		Thread t = thread;
		if (t != null) t.interrupt();
	}

	/** Waits for construct() to return, and returns its result. */
	public Object get() {
		Thread t = thread;
		while (t != null && t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return getValue();
	}
}
