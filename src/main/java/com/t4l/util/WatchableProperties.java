/*
 * Properties that notify registered ChangeListeners after a change. Each notification sends one
 * ChangeEvent whose source is this table. put and remove notify only when they actually change the
 * contents, while putAll notifies once after all its entries.
 */
package com.t4l.util;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Properties that tell their ChangeListeners when a value is put or removed.
 */
public class WatchableProperties extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient and created lazily, so after deserialization there are no listeners until one is
	 * added. A listener that is already registered is not added again.
	 */
	private transient Vector<ChangeListener> listeners;

	public synchronized void addChangeListener(ChangeListener l) {
		if (listeners == null)
			listeners = new Vector<ChangeListener>();
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		if (listeners != null)
			listeners.remove(l);
	}

	protected void fireChangeListeners() {
		if (listeners == null)
			return;
		// Listeners are copied to an array first, so a listener may add or remove listeners while
		// being notified.
		ChangeListener[] array = listeners.toArray(new ChangeListener[listeners.size()]);
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < array.length; i++)
			array[i].stateChanged(e);
	}

	public synchronized Object put(Object key, Object value) {
		Object old = super.put(key, value);
		// Notifies only when the value really changes. For example, put("a","1") twice notifies
		// once.
		if (old == null ? value != null : !old.equals(value))
			fireChangeListeners();
		return old;
	}

	public synchronized Object remove(Object key) {
		boolean had = containsKey(key);
		Object old = super.remove(key);
		if (had)
			fireChangeListeners();
		return old;
	}

	public synchronized void putAll(Map<?, ?> t) {
		for (Map.Entry<?, ?> e : t.entrySet())
			super.put(e.getKey(), e.getValue());
		fireChangeListeners();
	}

	public synchronized void clear() {
		boolean had = !isEmpty();
		super.clear();
		if (had)
			fireChangeListeners();
	}
}
