package com.t4l.awt;

/** A shape that may be an open line, which never takes a fill. */
public interface IsLine {
	/**
	 * True for an open line, which takes no fill.
	 */
	public boolean isLine();
}
