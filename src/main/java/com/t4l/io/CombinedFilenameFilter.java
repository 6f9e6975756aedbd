/*
 * Accepts a name when any of its filename filters does, and as a file chooser filter also always
 * accepts directories. Filters can be appended later; accept and addFilter share the instance
 * lock.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/** Accepts a name when any of its filters does. */
public class CombinedFilenameFilter extends FileFilter implements FilenameFilter {
	FilenameFilter[] array;
	String description;

	public CombinedFilenameFilter(FilenameFilter[] filters, String description) {
		array = filters.clone();
		this.description = description;
	}

	public CombinedFilenameFilter(FilenameFilter f, String description) {
		this(new FilenameFilter[] { f }, description);
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, String description) {
		this(new FilenameFilter[] { f1, f2 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, FilenameFilter f3, String description) {
		this(new FilenameFilter[] { f1, f2, f3 }, description);
	}

	public synchronized void addFilter(FilenameFilter f) {
		// Builds a new, longer array instead of changing the old one in place.
		FilenameFilter[] a = new FilenameFilter[array.length + 1];
		System.arraycopy(array, 0, a, 0, array.length);
		a[array.length] = f;
		array = a;
	}

	public synchronized boolean accept(File dir, String name) {
		for (int i = 0; i < array.length; i++) {
			// Null entries are skipped, so the constructors may be given null filters.
			if (array[i] != null && array[i].accept(dir, name))
				return true;
		}
		return false;
	}

	public boolean accept(File file) {
		// Directories always pass, so the chooser can still open folders; other files are tested
		// by their parent folder and name.
		if (file.isDirectory())
			return true;
		return accept(file.getParentFile(), file.getName());
	}

	public String getDescription() {
		return description;
	}
}
