package com.t4l.io.remote;

import java.io.OutputStream;

/**
 * Operations on a remote host addressed by RemoteFile. Most calls throw Exception on failure, so
 * callers must handle any failure from the connection.
 */
public interface Remote
{
	/** Loads the account details of this remote object from a RemoteAccount. */
	public void loadAccount(RemoteAccount acct) throws Exception;

	/** Sets the host name for this remote object.
	 *  The host name should be a resolvable hostname
	 *  or a valid host address.
	 */
	public void setRemoteHost(String host);

	/** Sets the username and password for this remote object */
	public void setLogin(String user, String password);

	/** Sets the port for this remote object */
	public void setPort(int p);

	/** Sets the socket timeout for this remote object. */
	public void setTimeout(int t);

	/** Sets the current working directory on the remote host */
	public void chdir(RemoteFile dir) throws Exception;

	/** Changes the current working (remote) directory
	 *  one level up.
	 */
	public void cdup() throws Exception;

	/** Returns the current working directory of the remote Server */
	public RemoteFile pwd() throws Exception;

	/** Removes a remote directory
	 */
	public void rmdir(RemoteFile dir) throws Exception;

	/** Removes a remote directory
	 */
	public void rmdir(RemoteFile dir, boolean recursive) throws Exception;

	/** Renames a file on the remote host. */
	public void rename(RemoteFile f, String newname) throws Exception;

	/** Deletes a file on the remote host. */
	public void delete(RemoteFile f) throws Exception;

	/** Writes a remote file to an output stream */
	public void get(OutputStream out, RemoteFile f  ) throws Exception;

	
	/** Gets a remote buffer into local memory */
	public byte[] get(RemoteFile f  ) throws Exception;

	/** Gets a remote file to a file on the local host */
	public void get(String newfile, RemoteFile f) throws Exception;

	/** Creates the remote directory */
	public void mkdir(RemoteFile parent, String dir) throws Exception;

	/** Creates the remote directory listing */
	public RemoteFile[] dir(final RemoteFile dir) throws Exception;

	/** Check if the remote file exists */
	public boolean exists(RemoteFile parent, String file);

	/** Check if the remote file exists */
	public boolean exists(RemoteFile file);

	/** Returns true if the connection exists */
	public boolean isConnected();

	/** Returns whether the file can be written */
	public boolean canWrite(RemoteFile file);

	/** Connects to the remote directory */
	public void connect(RemoteFile rf) throws Exception;

	/** Quits from the remote host. */
	public void quit() throws Exception;

	/** Puts the data in the destination file */
	public void put(byte[] data, RemoteFile f) throws Exception;
	/**
	 * The quiet flag is passed as true by RemoteOutputStream when it uploads the file on close.
	 */
	public void put(byte[] data, RemoteFile f, boolean quiet) throws Exception;

	/** Puts the local file at "filepath" in the destination file */
	public void put(String filepath, RemoteFile f) throws Exception;
	/**
	 * The overwrite flag controls whether an existing destination may be replaced, unless the
	 * existing-file check is turned off.
	 */
	public void put(String filepath, RemoteFile f, boolean overwrite) throws Exception;

	/** Cancels the transfer */
	public void abort();

	/** Adds a remote listener */
	public void addRemoteListener(RemoteListener rl);

	/** Removes a remote listener */
	public void removeRemoteListener(RemoteListener rl);


	/**
	 * The transfer-mode constants (passive, active) and the data-type constants (ASCII, binary)
	 * have distinct values, so -1 can mean unset for either.
	 */
	public static final int FTP_UNDEFINED = -1;
	public static final int FTP_PASV = 0;
	public static final int FTP_ACTIVE = 1;

	public static final int FTP_ASCII = 2;
	public static final int FTP_BINARY = 3;
	
	
	/**
	 * Sets whether the check for an already existing file is skipped.
	 * 
	 * @param yes
	 */
	public void ignoreExistingFileCheck(boolean yes);
	/**
	 * Reports the value last given to ignoreExistingFileCheck.
	 */
	public boolean isIgnoringExistingFileCheck();
}
