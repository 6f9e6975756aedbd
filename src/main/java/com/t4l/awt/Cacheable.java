package com.t4l.awt;

/** An object that can keep a cached rendering of itself. */
public interface Cacheable {
	public void cache();

	public void uncache();

	/**
	 * Reports which of the two states cache() and uncache() set.
	 */
	public boolean isCached();
}
