package com.obberex.swing;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A plain Cancellable: it records whether it was cancelled or finished, and tells its cancel
 * listeners when it is cancelled.
 */
public class BasicCancellable implements Cancellable {
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private final Vector<ChangeListener> cancelListeners = new Vector<ChangeListener>();

	public void cancel() {
		if (cancelled) return;
		cancelled = true;
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : cancelListeners.toArray(new ChangeListener[0])) {
			l.stateChanged(e);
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

	public void addCancelListener(ChangeListener l) {
		if (!cancelListeners.contains(l)) cancelListeners.add(l);
	}

	public void removeCancelListener(ChangeListener l) {
		cancelListeners.remove(l);
	}
}
