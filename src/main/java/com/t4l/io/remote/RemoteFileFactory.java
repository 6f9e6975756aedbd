/*
 * Builds a RemoteFile of the requested FTP, WebDAV or cloud class for a path. A trailing "/" makes
 * it a directory, so "docs/" gives a directory and "docs/a.txt" gives a file.
 */
package com.t4l.io.remote;

import com.t4l.io.remote.cloud.CloudRemoteFile;
import com.t4l.io.remote.ftp.FTPCommonsRemoteFile;
import com.t4l.io.remote.webdav.WebDavRemoteFile;

public class RemoteFileFactory {

	/**
	 * Paths that end in "/" are created as directories. An unmatched class returns null.
	 */
	public static RemoteFile createRemoteFile (Class remoteFileClass, String path) {


		// Classes are matched with equals, so a subclass of these types falls through to null.
		if (FTPCommonsRemoteFile.class.equals(remoteFileClass)) {
			return FTPCommonsRemoteFile.createFTPFile(path, path.endsWith("/"));
		} else if (WebDavRemoteFile.class.equals(remoteFileClass)) {
			return new WebDavRemoteFile(path, path.endsWith("/"));
		} else if (CloudRemoteFile.class.equals(remoteFileClass)) {
			return CloudRemoteFile.createCloudFile(path, path.endsWith("/"));
		}

		return  null;

	}
}
