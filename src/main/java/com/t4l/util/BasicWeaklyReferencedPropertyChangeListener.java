package com.t4l.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * A PropertyChangeListener that holds its object only weakly and calls a method of
 * it, named when the listener is made (see BasicWeaklyReferencedChangeListener).
 */
public class BasicWeaklyReferencedPropertyChangeListener<T> implements PropertyChangeListener {
	/**
	 * Held weakly so that registering this listener does not keep the object alive.
	 */
	final WeakReference<T> reference;
	final String methodName;
	final Object[] args;

	public BasicWeaklyReferencedPropertyChangeListener(T object, String methodName) {
		this(object, methodName, null);
	}

	public BasicWeaklyReferencedPropertyChangeListener(T object, String methodName, Object[] args) {
		reference = new WeakReference<T>(object);
		this.methodName = methodName;
		this.args = args;
	}

	public void propertyChange(PropertyChangeEvent e) {
		// Read once into a local, so the object cannot be collected between the check and the
		// call. After collection, events are dropped.
		T object = reference.get();
		if (object != null)
			BasicWeaklyReferencedChangeListener.invoke(object, methodName, args, e);
	}
}
