package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteFile;

/** A resource on a WebDAV server (a collection when it is a folder). */
public class WebDavRemoteFile extends RemoteFile {
	private final String path;
	private final boolean directory;
	private final long length;

	public WebDavRemoteFile(String path, boolean directory) {
		// Without a length, length() returns -1, so callers must not treat it as a byte count.
		this(path, directory, -1);
	}

	public WebDavRemoteFile(String path, boolean directory, long length) {
		this.path = path;
		this.directory = directory;
		this.length = length;
	}

	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long length() {
		return length;
	}
}
