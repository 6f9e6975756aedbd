package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/** A resource manager whose resources can be read back: by name, as files. */
public interface ReadableResourceManager extends ResourceManager, Serializable {
	/**
	 * Maps each resource's name to the file that holds its bytes.
	 */
	public Map<String, File> getTable() throws IOException;
}
