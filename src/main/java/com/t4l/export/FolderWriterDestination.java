package com.t4l.export;

import com.obberex.swing.io.IOLocation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

public interface FolderWriterDestination extends WriterDestination{
	/**For the given filename (with potential relative parents, e.g. it can
	 * contain /) get the associated OutputStream.
	 * @param name - The file path to use relative to the root.
	 * @throws IOException
	 */
	public OutputStream getOutputStream(String name) throws IOException;
	/**For the given filename (with potential relative parents, e.g. it can
	 * contain /) get the associated Reader.
	 * @param name - The file path to use relative to the root.
	 * @throws IOException
	 */
	public Reader getReader(String name) throws IOException;
	/**
	 * Sets which resource name is used as the index of the export.
	 */
	public void setIndexResourceName(String s)throws IOException;
	/**Returns an IOLocation object for the given child name.
	 * @param childName
	 */
	public IOLocation getChildLocation(String childName)throws IOException;
	public void mkdir() throws IOException;
	/**
	 * Creates the named subfolder under this destination; the no-argument form creates the
	 * destination's own folder.
	 */
	public void mkdir(String childDir)throws IOException;
	/**Gets the base URL used to access all these files
	 * (typically with a server path at the end),
	 * or null if none is known.
	 * 
	 * <p>
	 * If the exported page is at:<br>
	 * <code>http://www.site.example/export/images/blankPuzzle.jpg</code><br>
	 * The value of the base url would be:<br>
	 * <code>http://www.site.example/export/</code>
	 * 
	 * @return The url, or null
	 */
	public URL getBaseURL()throws IOException;
	/**Returns the HTML suffix to use for any page written
	 * for this export.
	 */
	public String getURLExtension();
}
