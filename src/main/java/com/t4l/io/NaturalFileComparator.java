/*
 * Orders files by name in case-insensitive natural order; when directoriesFirst is set, a
 * directory sorts before any non-directory and only pairs of the same kind reach the name
 * comparison.
 */
package com.t4l.io;

import java.io.File;
import java.util.Comparator;

/** Sorts files by name in natural order; optionally with the directories first. */
public class NaturalFileComparator implements Comparator<File> {
	private final boolean directoriesFirst;
	private final NaturalStringComparator names = new NaturalStringComparator(false);

	public NaturalFileComparator() {
		this(false);
	}

	public NaturalFileComparator(boolean directoriesFirst) {
		this.directoriesFirst = directoriesFirst;
	}

	public int compare(File f1, File f2) {
		if (directoriesFirst) {
			boolean d1 = f1.isDirectory();
			boolean d2 = f2.isDirectory();
			// Two directories or two files fall through to the names.
			if (d1 != d2)
				return d1 ? -1 : 1;
		}
		return names.compare(f1.getName(), f2.getName());
	}
}
