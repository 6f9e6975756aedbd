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

	/** The name shown for the file (a capture's title), which may differ from the file's name. */
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		// Falls back to the file's own name until setName gives another; setName(null) restores
		// it.
		return name != null ? name : super.getName();
	}

	/**
	 * Always unwritable, whatever the file system allows.
	 */
	public boolean canWrite() {
		return false;
	}
}
