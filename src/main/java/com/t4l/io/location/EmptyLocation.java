/*
 * Stands in for a location that holds nothing. It reports itself as an existing, readable
 * directory with no children, no name, path, parent or URL, and zero length. Creating a stream
 * returns null rather than throwing. Delete and mkdir do nothing, and setName returns this same
 * instance unchanged.
 */
package com.t4l.io.location;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** This is an "empty" location. It supports no read/write interfaces.
 */
public class EmptyLocation extends AbstractLocation {
	public EmptyLocation() {
	}
   @Override
   protected boolean isDirectoryThumbnailSupported(){
      return false;
   }
   @Override
   protected void listChildren2(WatchableVector dest, BasicCancellable cancellable) {}
	public String getPath() {return null;}
	public boolean canRead() { return true; }
	public boolean canWrite() { return false; }
	public InputStream createInputStream() throws IOException { return null; }
	public OutputStream createOutputStream() throws IOException { return null; }
	public void delete() throws IOException { }
	public boolean exists() { return true; }
	public IOLocation getChild(String n) throws IOException { return null; }
	public long getModificationDate() { return 0; }
	public String getName() { return null; }
	public IOLocation getParent() { return null; }
	public URL getURL() { return null; }
	public boolean isAlias() { return false; }
	public boolean isDirectory() { return true; }

	public boolean isHidden() { return false; }
	public boolean isSearchable() { return false; }
	public long length() { return 0; }
	public void mkdir() throws IOException { }
	public IOLocation setName(String s) throws IOException { return this; }
}
