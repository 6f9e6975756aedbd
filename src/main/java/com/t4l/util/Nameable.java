package com.t4l.util;

/**
 * Something with a name the user sees and may be able to change.
 */
public interface Nameable {
	/**
	 * The name shown to the user. setName reports whether a change took effect.
	 */
	public String getName();

	/** @return true if the name was changed. */
	public boolean setName(String name);

	/** @return true if the user may change the name. */
	public boolean isRenameable();
}
