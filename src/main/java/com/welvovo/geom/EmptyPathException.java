package com.welvovo.geom;

/** Thrown when a path has no points to measure. */
public class EmptyPathException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes no message; every instance reads "The path is empty."
	 */
	public EmptyPathException() {
		super("The path is empty.");
	}
}
