/*
 * Stores a display name alongside a file's absolute path.
 */
package com.t4l.swing.library;

import java.io.File;

public class LibraryFile extends File {

	String name;

	public LibraryFile(File f, String name) {
		super(f.getAbsolutePath());
		this.name = name;
	}

}
