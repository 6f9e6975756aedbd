package com.t4l.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

/**A way of getting an output stream to a file that may not
 * yet exist.
 * 
 *
 */
public interface FileWriterDestination extends WriterDestination{
	/**Gets an output stream for the file.  This output stream
	 * should automatically create the file as necessary.
	 * 
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;
	/**
	 * Reads the file's current content, which may not exist yet.
	 */
	public Reader getReader() throws IOException;
}
