package com.obberex.swing.io;

/** Chooses the locations a browser shows. */
public interface IOLocationFilter {
	/** @return the location to show (possibly another one), or null to hide it. */
	public IOLocation filter(IOLocation loc);
}
