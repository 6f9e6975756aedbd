/*
 * Acts as the read-only top of a K12Share connection: a directory at path "/" with no parent,
 * whose listing asks the connection for all projects and adds one child location per project,
 * built by createChildLocation. The remaining I/O operations return null, false or do nothing.
 */
package com.t4l.io.location.cloud;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.t4l.error.ErrorManager;
import com.t4l.online.Project;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**I represent the root of an open K12Share connection*/
public class K12ShareRootLocation extends K12ShareLocation {
	public K12ShareRootLocation(K12ShareConnection connection) {
		super(connection);
	}
	
	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}
	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	protected void listChildren2(
			WatchableVector destination,
			BasicCancellable cancellable) {
		Project[] children;
		try {
			// On a failed fetch the error is logged and the destination is left without any
			// entries added.
			children = getConnection().listAllProjects();
		} catch(IOException e) {
			ErrorManager.println(e);
			return;
		}
		for(int i = 0; i < children.length; i++) {
			// Cancellation is checked before each project, so entries added before a cancel stay
			// in the destination.
			if(cancellable!=null && cancellable.isCancelled()) break;
			IOLocation locs = createChildLocation(children[i]);
			destination.add(locs);
		}
	}
	
	@Override
	public InputStream createInputStream() throws IOException { return null; }
	@Override
	public OutputStream createOutputStream() throws IOException { return null; }
	@Override
	public void delete() throws IOException { }
	@Override
	public boolean exists() {
		return true;
	}
	@Override
	public long getModificationDate() {
		return 0;
	}
	@Override
	public String getName() {
		// The display name is a localized string looked up by key rather than anything from the
		// server.
		return Strings.Get("NovelSidebar.K12Share.Name");
	}
	@Override
	public IOLocation getParent() { return null; }
	@Override
	public String getPath() { return "/"; }
	@Override
	public URL getURL() { return null; }
	@Override
	public boolean isAlias() {
		return false;
	}
	@Override
	public boolean isHidden() { return false; }
	@Override
	public boolean isSearchable() { return false; }
	
	@Override
	public long length() { return 0; }
	@Override
	public boolean isDirectory() { return true; }
	@Override
	public void mkdir() throws IOException {}
	@Override
	public IOLocation setName(String s) throws IOException { return null; }
}
