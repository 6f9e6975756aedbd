package com.t4l.io.remote.cloud;

import com.t4l.io.remote.RemoteFile;

/** A project category (folder) or a file of a cloud account, known by its id. */
public class CloudRemoteFile extends RemoteFile {
	final String id;
	private final String name;
	final String type;
	private final boolean directory;
	private final CloudRemoteFile parent;
	private final long length;

	/** @param parent the folder it is in; null for the root, whose parent is itself. */
	public CloudRemoteFile(String id, String name, String type, boolean directory, CloudRemoteFile parent, long length) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.directory = directory;
		this.parent = parent;
		this.length = length;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public CloudRemoteFile getParentFile() {
		return parent == null ? this : parent;
	}

	public String getPath() {
		if (parent == null || parent == this)
			return "/";
		String p = parent.getPath();
		return (p.endsWith("/") ? p : p + "/") + name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long length() {
		return length;
	}
}
