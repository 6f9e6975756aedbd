package com.t4l.io;

import java.io.File;

/** Thrown when a file's lock cannot be released or taken, so the file cannot be written. */
public class FileLockException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final File file;

	public FileLockException(File file) {
		// A null file gives "null" as the name in the message.
		this(file, "The file \"" + (file == null ? null : file.getName()) + "\" is locked.");
	}

	public FileLockException(File file, String message) {
		super(message);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
