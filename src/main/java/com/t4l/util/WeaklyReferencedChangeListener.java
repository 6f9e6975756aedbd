package com.t4l.util;

import java.lang.ref.WeakReference;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener that holds its object only weakly, so being registered does not
 * keep the object alive. Once the object is collected, events are ignored.
 */
public abstract class WeaklyReferencedChangeListener<T> implements ChangeListener {
	/**
	 * Held weakly so that registering this listener does not keep the object alive.
	 */
	protected final WeakReference<T> reference;

	public WeaklyReferencedChangeListener(T object) {
		reference = new WeakReference<T>(object);
	}

	public T getObject() {
		return reference.get();
	}

	public void stateChanged(ChangeEvent e) {
		// Read once into a local, so the object cannot be collected between the null check and the
		// call.
		T object = reference.get();
		if (object != null)
			stateChanged(object, e);
	}

	/** Called for each event while the object is still alive. */
	public abstract void stateChanged(T object, ChangeEvent e);
}
