package com.t4l.awt;

import java.io.Serializable;

/** An object whose selection (e.g. a text caret range) can be saved and restored. */
public interface HasSelectionState {
	public Serializable getSelectionState();

	public void setSelectionState(Object obj);

	/** Whether anything is selected (rather than just a caret position). */
	public boolean hasSelection();

	public void selectAll();
}
