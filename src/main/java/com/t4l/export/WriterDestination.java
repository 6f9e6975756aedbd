package com.t4l.export;

import java.io.IOException;
import java.net.URL;

/**
 * Where an export writer puts what it writes (a file or a folder).
 */
public interface WriterDestination {
	public String getName();

	/**
	 * Whether the destination has been chosen and can be written to.
	 */
	public boolean isInitialized();

	/**
	 * The address of the main page or file written.
	 */
	public URL getIndexURL();

	/**
	 * The writers open before writing and close in a finally block, even when writing fails.
	 */
	public void open() throws IOException;

	public void close() throws IOException;
}
