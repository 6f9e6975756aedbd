package com.t4l.io.remote.ftp;

import org.apache.commons.net.ftp.FTPFile;

import com.t4l.io.remote.RemoteFile;

/** A file on an FTP server, from a listing (FTPFile) or by path. */
public class FTPCommonsRemoteFile extends RemoteFile {
	private final FTPFile file;
	private final String path;
	private final boolean directory;

	/** From a listing: the path is the entry's name (relative to the folder listed). */
	public FTPCommonsRemoteFile(FTPFile file) {
		this.file = file;
		// The name carries no folder, so getParentPath gives null for these files.
		this.path = file.getName();
		this.directory = file.isDirectory();
	}

	private FTPCommonsRemoteFile(String path, boolean directory) {
		// With no FTPFile, length reports -1.
		this.file = null;
		this.path = path;
		this.directory = directory;
	}

	public static FTPCommonsRemoteFile createFTPFile(String path, boolean directory) {
		return new FTPCommonsRemoteFile(path, directory);
	}

	public FTPFile getFTPFile() {
		return file;
	}

	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long length() {
		return file == null ? -1 : file.getSize();
	}
}
