package com.t4l.swing;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list whose selected items can be dragged out of it (to other components), as the
 * Transferable that getTransferable() makes.
 */
public abstract class DragList extends JList implements DragGestureListener {
	private static final long serialVersionUID = 1L;

	protected final DragSource dragSource = new DragSource();
	boolean dragEnabled = false;

	public DragList(ListModel model) {
		super(model);
		// Gestures on this list are reported to dragGestureRecognized below, and only copy drags
		// are offered.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
	}

	/**
	 * Whether items can be dragged out of the list. (The list starts its own drags through
	 * dragSource, so Swing's drag and drop of the list is left off.)
	 */
	@Override
	public void setDragEnabled(boolean b) {
		dragEnabled = b;
	}

	@Override
	public boolean getDragEnabled() {
		return dragEnabled;
	}

	/** What is dragged out of the list, or null for nothing. */
	protected abstract Transferable getTransferable();

	public void dragGestureRecognized(DragGestureEvent e) {
		// A gesture is ignored while dragging is off or the list is disabled, so no drag starts.
		if (!getDragEnabled() || !isEnabled()) return;
		Transferable t = getTransferable();
		// A null Transferable means there is nothing to drag, so the gesture starts no drag.
		if (t != null) dragSource.startDrag(e, null, t, null);
	}
}
