package com.t4l.io;

import java.io.Serializable;

/** The path of a temp file, as written with a serialized object. */
public class TempFilePath implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the path is serialized, never the file's contents.
	 */
	private final String filePath;

	public TempFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public String toString() {
		return "TempFilePath[ " + filePath + " ]";
	}
}
