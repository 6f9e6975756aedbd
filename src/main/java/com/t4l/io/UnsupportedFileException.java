package com.t4l.io;

/** Thrown when a file's type cannot be read. */
public class UnsupportedFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String fileName;

	public UnsupportedFileException() {
		// Message and file name are both null here.
		this(null, null);
	}

	public UnsupportedFileException(String message) {
		this(message, null);
	}

	public UnsupportedFileException(String message, String fileName) {
		super(message);
		// Null unless the three-argument constructor got a name.
		this.fileName = fileName;
	}

	/** The name of the file that could not be read, or null. */
	public String getFileName() {
		return fileName;
	}
}
