package com.t4l.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** A file chooser filter that accepts a file when any of its filters does. */
public class CombinedFileFilter extends FileFilter {
	FileFilter[] array;
	String description;

	public CombinedFileFilter(FileFilter[] filters, String description) {
		// Cloned, so later changes to the caller's array do not affect this filter.
		array = filters.clone();
		this.description = description;
	}

	public boolean accept(File f) {
		// An empty array accepts nothing.
		for (int i = 0; i < array.length; i++) {
			if (array[i].accept(f))
				return true;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
