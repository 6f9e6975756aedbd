package com.obberex.swing.io;

/**
 * What several locations share: a connection to a server, an account. Users of the group
 * register as consumers, so the group can close its connection once nobody uses it.
 */
public interface IOLocationGroup {
	/** Registers a consumer; returns the key to release it with. */
	public Object addConsumer();

	/**
	 * Takes the key that addConsumer returned.
	 */
	public void releaseConsumer(Object key);
}
