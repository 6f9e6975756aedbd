package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

/**
 * An ActionListener that holds its object only weakly, so being registered does not
 * keep the object alive. Once the object is collected, events are ignored.
 */
public abstract class WeaklyReferencedActionListener<T> implements ActionListener {
	/**
	 * Held weakly so that registering this listener does not keep the object alive.
	 */
	protected final WeakReference<T> reference;

	public WeaklyReferencedActionListener(T object) {
		reference = new WeakReference<T>(object);
	}

	public T getObject() {
		return reference.get();
	}

	public void actionPerformed(ActionEvent e) {
		// Read once into a local, so the object cannot be collected between the null check and the
		// call.
		T object = reference.get();
		if (object != null)
			actionPerformed(object, e);
	}

	/** Called for each event while the object is still alive. */
	public abstract void actionPerformed(T object, ActionEvent e);
}
