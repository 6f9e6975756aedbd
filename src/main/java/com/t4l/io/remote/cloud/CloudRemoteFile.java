package com.t4l.io.remote.cloud;

import com.t4l.io.remote.RemoteFile;

/** A project category (folder) or a file of a cloud account, known by its id. */
public class CloudRemoteFile extends RemoteFile {
	final String id;
	private final String name;
	final String type;
	private final boolean directory;
	/**
	 * Null only for the root.
	 */
	private final CloudRemoteFile parent;
	private final long length;
	/** The path given to createCloudFile, or null for a file of a listing. */
	private String path;

	/** @param parent the folder it is in; null for the root, whose parent is itself. */
	public CloudRemoteFile(String id, String name, String type, boolean directory, CloudRemoteFile parent, long length) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.directory = directory;
		this.parent = parent;
		this.length = length;
	}

	/** A file known by its path alone, not yet by an id: for the name a new file is saved under. */
	public static CloudRemoteFile createCloudFile(String path, boolean directory) {
		// The name drops a trailing slash, "/a/b/" giving "b", but the path keeps it as given.
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		// No id, type or parent, and length -1 for unknown.
		CloudRemoteFile f = new CloudRemoteFile(null, p.substring(p.lastIndexOf('/') + 1), null, directory, null, -1);
		f.path = path;
		return f;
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
		// The root returns itself, so walking up never gives null.
		return parent == null ? this : parent;
	}

	public String getPath() {
		if (path != null)
			return path;
		if (parent == null || parent == this)
			return "/";
		String p = parent.getPath();
		// Built by walking the parents: parent "/Books" and name "Tale" give "/Books/Tale".
		return (p.endsWith("/") ? p : p + "/") + name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long length() {
		return length;
	}

	/** The id: what the server's requests name a folder or file by. */
	public String toString() {
		// Null for a file made by createCloudFile.
		return id;
	}
}
