package com.t4l.doc;

/**
 * Something with changes that can be saved, and that is asked to save before it closes.
 */
public interface Saveable {
	/** Whether there are changes that have not been saved. */
	public boolean isDirty();

	/** Saves the changes; returns false if the user cancelled. */
	public boolean save() throws Exception;
}
