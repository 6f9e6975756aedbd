package com.t4l.doc;

import java.io.File;

/**
 * A recently opened file and the time it was opened.
 */
class FileEntry {
	final File file;
	/**
	 * The open time is kept as a raw long and printed unformatted by toString.
	 */
	final long date;

	FileEntry(File file, long date) {
		this.file = file;
		this.date = date;
	}

	public String toString() {
		return "FileEntry[" + file + ", " + date + "]";
	}
}
