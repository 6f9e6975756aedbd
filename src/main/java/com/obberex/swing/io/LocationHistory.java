/*
 * Holds a list of locations and a cursor: index -1 means empty, otherwise it points at the current
 * entry. append truncates everything after the cursor, while back and next only move it. Each
 * change is made under the object's lock, and listeners fire after the lock is released.
 */
package com.obberex.swing.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The locations a browser has shown, with back and forward navigation. */
public class LocationHistory {
	private final Vector<IOLocation> locations = new Vector<IOLocation>();
	private int index = -1;
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public LocationHistory() {
	}

	public LocationHistory(IOLocation initial) {
		if (initial != null)
			append(initial);
	}

	/** The current location, or null. */
	public synchronized IOLocation getLocation() {
		if (index < 0)
			return null;
		return locations.get(index);
	}

	/** Makes loc the current location; forward entries are dropped. */
	public void append(IOLocation loc) {
		synchronized (this) {
			// A location equal to the current one is ignored, so two neighbouring entries are
			// never equal.
			if (loc == null || loc.equals(getLocation()))
				return;
			// Drops the forward entries. With [A, B, C] at index 0, appending D leaves [A, D] at
			// index 1.
			while (locations.size() > index + 1)
				locations.remove(locations.size() - 1);
			locations.add(loc);
			index = locations.size() - 1;
		}
		fireChangeListeners();
	}

	public synchronized boolean hasBack() {
		return index > 0;
	}

	public synchronized boolean hasNext() {
		return index < locations.size() - 1;
	}

	/** Goes back one step; returns the new current location. */
	public IOLocation back() {
		synchronized (this) {
			// At the first entry nothing changes and no event fires.
			if (index <= 0)
				return getLocation();
			index--;
		}
		fireChangeListeners();
		// Read again after the listeners have run, so it reflects anything they did.
		return getLocation();
	}

	public IOLocation next() {
		synchronized (this) {
			if (index >= locations.size() - 1)
				return getLocation();
			index++;
		}
		fireChangeListeners();
		return getLocation();
	}

	public synchronized IOLocation[] getBackList() {
		// Nearest first: [A, B, C] at index 2 gives [B, A]; index -1 gives an empty array.
		IOLocation[] array = new IOLocation[Math.max(0, index)];
		for (int i = 0; i < array.length; i++)
			array[i] = locations.get(index - 1 - i);
		return array;
	}

	public synchronized IOLocation[] getNextList() {
		// In forward order: [A, B, C] at index 0 gives [B, C]. When the history is empty, n is 0 -
		// (-1) - 1 = 0.
		int n = Math.max(0, locations.size() - index - 1);
		IOLocation[] array = new IOLocation[n];
		for (int i = 0; i < n; i++)
			array[i] = locations.get(index + 1 + i);
		return array;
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
