package com.obberex.swing;

import java.awt.event.ActionListener;

/**
 * Work that can be cancelled, and that also knows when it has finished. Cancel listeners are
 * told when it is cancelled.
 */
public interface Cancellable {
	/**
	 * Asks the work to stop. Cancel listeners receive an ActionEvent.
	 */
	public void cancel();

	public boolean isCancelled();

	/** Marks the work as finished. */
	public void finish();

	public boolean isFinished();

	public void addCancelListener(ActionListener l);

	public void removeCancelListener(ActionListener l);
}
