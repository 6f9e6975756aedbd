package com.t4l.io;

import java.io.File;
import java.io.IOException;

/** Thrown when a file cannot be read because another program has locked it. */
public class FileLockedException extends IOException {
	private static final long serialVersionUID = 1L;

	private final File file;

	public FileLockedException(IOException cause, File file) {
		// The original IOException is kept as the cause.
		super("The file \"" + (file == null ? null : file.getName()) + "\" is locked by another program.", cause);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
