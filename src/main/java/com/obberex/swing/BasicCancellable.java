/*
 * Holds two volatile flags, so threads other than the one that set them can read them, and a
 * Vector of cancel listeners. cancel sets its flag once and passes an ActionEvent whose command is
 * "cancel" to each listener.
 */
package com.obberex.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * A plain Cancellable: it records whether it was cancelled or finished, and tells its cancel
 * listeners when it is cancelled.
 */
public class BasicCancellable implements Cancellable {
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private final Vector<ActionListener> cancelListeners = new Vector<ActionListener>();

	public void cancel() {
		// Only the first cancel notifies the listeners; later calls return here.
		if (cancelled) return;
		cancelled = true;
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel");
		// Iterates over a snapshot, so a listener can add or remove listeners without disturbing
		// this pass.
		for (ActionListener l : cancelListeners.toArray(new ActionListener[0])) {
			l.actionPerformed(e);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public void addCancelListener(ActionListener l) {
		// Duplicates are ignored, so each listener is told at most once per cancel.
		if (!cancelListeners.contains(l)) cancelListeners.add(l);
	}

	public void removeCancelListener(ActionListener l) {
		cancelListeners.remove(l);
	}
}
