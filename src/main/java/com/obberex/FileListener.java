package com.obberex;

import java.io.File;

/**
 * Told of a file that was made, such as a captured movie.
 */
public interface FileListener {
	/**
	 * The file passed is the one that was made; what to do with it is up to the listener.
	 */
	public void fileCreated(File file);
}
