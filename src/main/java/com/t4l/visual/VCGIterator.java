package com.t4l.visual;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the canvases of a canvas group in order, including those of nested groups.
 */
class VCGIterator implements Iterator<VisualCanvas> {

	final VisualCanvasGroup group;

	int index = 0;

	VCGIterator(VisualCanvasGroup group) {
		this.group = group;
	}

	public boolean hasNext() {
		// The count is read on every call, so canvases added or removed during the walk change
		// what comes next.
		return index < group.getCanvasCount();
	}

	public VisualCanvas next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return group.getCanvas(index++);
	}
}
