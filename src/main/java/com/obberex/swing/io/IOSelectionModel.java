/*
 * Keeps an ordered list of distinct, non-null locations whose first entry is the leading one. Each
 * mutator changes the list under the object's lock and fires listeners after the lock is released,
 * and only when something changed. Single-selection mode limits the list to one entry. Changes to
 * the adjusting flag fire the same event.
 */
package com.obberex.swing.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The locations selected in a browser. */
public class IOSelectionModel {
	private final boolean multipleSelection;
	private final Vector<IOLocation> selection = new Vector<IOLocation>();
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	/**
	 * A flag for listeners; it does not change how the selection itself is updated.
	 */
	private boolean adjusting = false;

	public IOSelectionModel(boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public boolean isMultipleSelection() {
		return multipleSelection;
	}

	public synchronized IOLocation[] getSelection() {
		// A copy, so callers can't alter the selection.
		return selection.toArray(new IOLocation[selection.size()]);
	}

	public synchronized IOLocation getLeadingSelection() {
		return selection.size() == 0 ? null : selection.get(0);
	}

	public synchronized int getSelectionSize() {
		return selection.size();
	}

	public synchronized boolean contains(IOLocation loc) {
		return selection.contains(loc);
	}

	public synchronized boolean isEmpty() {
		return selection.size() == 0;
	}

	public void setSelection(IOLocation loc) {
		setSelection(loc == null ? new IOLocation[0] : new IOLocation[] { loc });
	}

	/** Replaces the selection (only the first location when multiple selection is off). */
	public void setSelection(IOLocation[] locs) {
		synchronized (this) {
			Vector<IOLocation> v = new Vector<IOLocation>();
			// Nulls and repeats are skipped, so [null, A, A, B] becomes [A, B].
			for (int i = 0; locs != null && i < locs.length; i++) {
				if (locs[i] != null && !v.contains(locs[i]))
					v.add(locs[i]);
				// In single mode the first usable entry ends the loop: [null, A, B] gives [A].
				if (!multipleSelection && v.size() == 1)
					break;
			}
			// Vector.equals compares order, so the same locations in a new order still replace the
			// selection and fire.
			if (v.equals(selection))
				return;
			selection.clear();
			selection.addAll(v);
		}
		fireChangeListeners();
	}

	public void addSelection(IOLocation loc) {
		synchronized (this) {
			if (loc == null || selection.contains(loc))
				return;
			// In single mode an added location replaces the current one.
			if (!multipleSelection)
				selection.clear();
			selection.add(loc);
		}
		fireChangeListeners();
	}

	public void removeSelection(IOLocation loc) {
		synchronized (this) {
			// Removal matches by equals; an absent location fires nothing.
			if (!selection.remove(loc))
				return;
		}
		fireChangeListeners();
	}

	public void clearSelection() {
		setSelection(new IOLocation[0]);
	}

	public synchronized boolean getValueIsAdjusting() {
		return adjusting;
	}

	public void setValueIsAdjusting(boolean b) {
		synchronized (this) {
			// Setting the value it already has fires nothing.
			if (adjusting == b)
				return;
			adjusting = b;
		}
		fireChangeListeners();
	}

	public void addChangeListener(ChangeListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l))
				listeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	protected void fireChangeListeners() {
		ChangeListener[] array;
		synchronized (listeners) {
			array = listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < array.length; i++)
			array[i].stateChanged(e);
	}
}
