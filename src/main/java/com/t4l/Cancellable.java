package com.t4l;

import javax.swing.event.ChangeListener;

/**
 * Work that can be cancelled. Listeners are told when it is cancelled.
 */
public interface Cancellable {
	public void cancel();

	public boolean isCancelled();

	public void addCancelListener(ChangeListener l);

	public void removeCancelListener(ChangeListener l);
}
