/*
 * Streams a file's bytes, read fresh at each call, and reports itself comparable so managers can
 * match it by content.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a file's bytes as a resource. */
public class FileResourceWriter implements ResourceWriter {
	protected final File file;

	public FileResourceWriter(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void outputResource(OutputStream out) throws IOException {
		MiscIO.writeFileToOutputStream(file, out);
	}

	public boolean isComparable() {
		return true;
	}
}
