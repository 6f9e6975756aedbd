package com.t4l.io;

import java.io.File;

/** A file the program must only read (a capture, a file of a library): it is never written to. */
public class ReadOnlyFile extends File {
	private static final long serialVersionUID = 1L;

	public ReadOnlyFile(File file) {
		super(file.getPath());
	}

	public ReadOnlyFile(String path) {
		super(path);
	}

	public boolean canWrite() {
		return false;
	}
}
