package com.t4l.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference that can serve as a key: two keys are equal when they refer to
 * the same object (by identity). The hash code is fixed when the key is made, so
 * a key keeps its place in a hashed collection after its object is collected.
 */
public class WeakReferenceKey<T> extends WeakReference<T> {
	private final int hashCode;

	public WeakReferenceKey(T referent) {
		super(referent);
		// Uses the identity hash to agree with equals, which compares objects by identity.
		hashCode = System.identityHashCode(referent);
	}

	public int hashCode() {
		return hashCode;
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof WeakReferenceKey))
			return false;
		Object a = get();
		Object b = ((WeakReferenceKey<?>) obj).get();
		// Once its object is collected, a key equals only itself. It can then be found only
		// through this same instance or by iterating.
		return a != null && a == b;
	}

	public String toString() {
		return "WeakReferenceKey[ " + get() + " ]";
	}
}
