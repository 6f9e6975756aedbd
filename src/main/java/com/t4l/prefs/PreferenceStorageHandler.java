package com.t4l.prefs;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Where a PreferenceManager keeps its values.
 */
public interface PreferenceStorageHandler {
	public Properties load() throws IOException;

	/**
	 * Replaces what is stored with p.
	 */
	public void save(Properties p) throws IOException;

	/**
	 * Whether save() can be expected to succeed, checked without writing.
	 */
	public boolean canWrite();

	/** A hidden handler reports nothing about itself when it cannot write. */
	public boolean isHidden();

	/** The file the values are kept in, or null if there is none. */
	public File getFile();

	/** Whether large values (like images) may be kept in files beside getFile(). */
	public boolean supportExternalResources();
}
