package com.t4l.util;

import java.awt.event.ActionEvent;

/**
 * A weakly referenced ActionListener that calls a method of its object, named when
 * the listener is made (see BasicWeaklyReferencedChangeListener).
 */
public class BasicWeaklyReferencedActionListener<T> extends WeaklyReferencedActionListener<T> {
	final String methodName;
	final Object[] args;

	public BasicWeaklyReferencedActionListener(T object, String methodName) {
		this(object, methodName, null);
	}

	public BasicWeaklyReferencedActionListener(T object, String methodName, Object[] args) {
		super(object);
		this.methodName = methodName;
		this.args = args;
	}

	/**
	 * Runs only while the object is alive, because the base class drops events once the object has
	 * been collected.
	 */
	public void actionPerformed(T object, ActionEvent e) {
		// Uses the change listener's lookup, so the same rules hold here; the ActionEvent is the
		// fallback single argument.
		BasicWeaklyReferencedChangeListener.invoke(object, methodName, args, e);
	}
}
