package com.t4l.io;

import java.io.File;

/** A document that is saved to a file. */
public interface FileSaveable {
	/** The file the document was last saved to or opened from, or null. */
	public File getSavedFile();

	public void setSavedFile(File file);
}
