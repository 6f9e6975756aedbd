package com.obberex.swing;

/**
 * Work that can be cancelled, and that also knows when it has finished.
 */
public interface Cancellable extends com.t4l.Cancellable {
	/** Marks the work as finished. */
	public void finish();

	public boolean isFinished();
}
