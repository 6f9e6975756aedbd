package com.t4l.doc;

/**
 * An object that can take on the state of another object of its kind.
 */
public interface Assignable {
	/**
	 * This takes any Object; the interface does not restrict the kind.
	 */
	public void assign(Object obj);
}
