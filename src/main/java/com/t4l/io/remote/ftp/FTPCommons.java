package com.t4l.io.remote.ftp;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.swing.JFrame;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

/** 
 * FTPCommons is a simple FTP class that implements
 * the Remote interface.. More or less.
 * It's based on Apache Commons.
 */
public class FTPCommons implements Remote {

	JFrame frame;
	FTPClient ftp;

	public void dump() {
		String[] replies = ftp.getReplyStrings();
		for (int i = 0; i < replies.length; i++)
			System.err.println(replies[i]);
	}

	/**
	 * Creates an FTPCommons. When debugging, the FTP commands
	 * are printed to standard output.
	 */
	public FTPCommons(final JFrame frame) {
		this.ftp = new FTPClient();
		if (Debugger.isDebugging())
			ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
		// Not connected yet, so this just records -1 (detect); the mode is applied in connect.
		setConnectMode(FTP_UNDEFINED);
		this.frame = frame;
	}

	/**
	 * Creates an FTPCommons and loads the settings of an account.
	 */
	public FTPCommons(JFrame frame, FTPAccount account) throws Exception {
		this(frame);
		loadAccount(account);
		
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Loads host, login, mode, directory, port and timeout from an
	 * FTP account. Other accounts are ignored.
	 */
	public void loadAccount(RemoteAccount ra) throws Exception {
		if (!(ra instanceof FTPAccount)) return;
		FTPAccount account = (FTPAccount) ra;
		setRemoteHost(account.getHost());
		setLogin(account.getUser(),account.getPassword());
		setConnectMode(account.getConnectMode());
		// The server is asked to change to this folder once connect has logged in.
		dir = account.getDefaultDir();
		setPort(account.getPort());
		setTimeout(account.getTimeout());
	}
	
	/**
	 * Sets the remote host name.
	 */
	public void setRemoteHost(String host) {
		this.host = host;
	}
	String host;

	/**
	 * Sets the user and password for login.
	 */
	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}
	String user, password;

	/**
	 * Set port to connect to.
	 */
	public void setPort(int port) {
		this.port = port;
		ftp.setDefaultPort(port);
	}
	int port;

	/**
	 * Set the timeout.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		ftp.setDefaultTimeout(timeout);
	}
	int timeout;

	/* ----------------------------------- FTP commands. */

	private void log(String cmd) {
		if (remoteListener!=null)
			remoteListener.logCommand(cmd);
	}

	private void reply(String cmd) {
		if (cmd==null)
			cmd = ftp.getReplyString();
		if (remoteListener!=null)
			remoteListener.logReply(cmd);
	}

	/**
	 * Reports the count to the listener, and also against transferBytes, the total of the current
	 * upload.
	 */
	private void bytes(long b) {
		if (remoteListener!=null) {
			remoteListener.bytesTransferred(b);
			remoteListener.bytesTransferred(b, transferBytes);
		}
	}
	long transferBytes;

	/**
	 * Changes the directory to dir.
	 */
	public void chdir(RemoteFile dir) throws Exception {
		// A null directory leaves the working directory unchanged, which connect relies on when
		// given no path.
		if (dir==null) return;
		this.dir = dir.getPath();
		if (!ftp.changeWorkingDirectory(this.dir))
			throw new IOException(ftp.getReplyString() + " " + this.dir);
	}
	String dir;

	/**
	 * Allows you to go to the parent directory of the current one.
	 */
	public void cdup() throws Exception {
		ftp.cdup();
	}

	/**
	 * Prints the current working directory.
	 */
	public RemoteFile pwd() throws Exception {
		return FTPCommonsRemoteFile.createFTPFile(ftp.printWorkingDirectory(), true);
	}

	/**
	 * Removes a directory from the server.
	 * @param dir The remote directory to remove.
	 * @exception IOException This method can throw an exception if the
	 * 		directory is not empty.
	 */
	public void rmdir(RemoteFile dir) throws Exception {
		rmdir(dir, false);
	}

	/**
	 * Removes a directory from the server.
	 * @param dir The remote directory to remove.
	 * @param recurse Recursively delete.
	 * @exception IOException This method can throw an exception if the
	 * 		directory is not empty and recurse is not enabled.
	 */
	public void rmdir(RemoteFile dir, boolean recurse) throws Exception {
		// Skips "." and ".." entries so recursion never climbs back up or loops on the same
		// directory.
		if (dir.getPath().endsWith("/.") ||
			dir.getPath().equals(".") ||
			dir.getPath().endsWith("/..") ||
			dir.getPath().equals(".."))
			return;
		RemoteFile[] listing = dir(dir);
		if (recurse)
			for (int i = 0; i < listing.length; i++) {
				if (listing[i].isDirectory()) {
					String dirName = listing[i].getPath();
					// Concatenates the RemoteFile's string form, not its path; the comparison is
					// meant to catch an entry naming the directory itself.
					String dpath = dir + "/" + dirName;
					if (!dpath.equals(dir.getPath()))
						rmdir(listing[i], true);
				} 
			}
		// Files are deleted after subdirectories, and the directory itself is removed last, since
		// RMD needs it empty.
		for (int i = 0; i < listing.length; i++) {
			if (listing[i].isFile()) {
				String filepath = dir + "/" + listing[i].getPath();
				delete(FTPCommonsRemoteFile.createFTPFile(filepath, false));
			}
		}
		int reply;
		String replyString;
		reply = ftp.rmd(dir.getPath());
		replyString = ftp.getReplyString(); 
		if (!FTPReply.isPositiveCompletion(reply))
			throw new IOException(replyString);
	}

	/**
	 * Renames a file.
	 */
	public void rename(RemoteFile f, String t) throws Exception {
		if (!ftp.rename(f.getPath(), t))
			throw new IOException(ftp.getReplyString() + " " + f.getPath());
	}
	
	/**
	 * Deletes a file on the remote host.
	 */
	public void delete(RemoteFile file) throws Exception {
		String path = file.getPath();
		// Relative paths are made absolute against the current working directory before deleting.
		if (!path.startsWith("/"))
			path = pwd() + "/" + path;
		boolean d = ftp.deleteFile(path);
		if (!d) {
			throw new IOException(ftp.getReplyString() + " " + path);
		}
	}

	/**
	 * Gets a file.
	 * @param os The OutputStream to send the data to.
	 * @param file The remote file to get.
	 */
	public void get(OutputStream os, RemoteFile file) throws Exception {
		if (!ftp.retrieveFile(file.getPath(), os))
			throw new IOException(ftp.getReplyString() + " " + file.getPath());
	}

	/**
	 * Gets the bytes of a remote file.
	 */
	public byte[] get(RemoteFile file) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);
		return bos.toByteArray();
	}

	/**
	 * Gets a file and writes it to a local one.
	 * @param local The local file to write to.
	 * @param file The remote file to get.
	 */
	public void get(String local, RemoteFile file) throws Exception {
		FileOutputStream fos = new FileOutputStream(local);
		get(fos, file);
		fos.close();
	}

	/**
	 * Makes a directory on the server.
	 */
	public void mkdir(RemoteFile dir, String name) throws Exception {
		if (dir==null)
			dir = pwd();
		// Saves the working directory so it can be restored after the check and creation.
		RemoteFile cdir = pwd();
		chdir(dir);
		// Skips creation when a name already exists in the target directory.
		if (!exists(dir,name))
			ftp.makeDirectory(name);
		chdir(cdir);
	}

	/**
	 * List a directory on the remote host.
	 */
	public RemoteFile [] dir(RemoteFile path) throws Exception {
		if (path==null)
			try {
				path = pwd();
			}
			catch (Exception e) {
			}
		if (path==null) return null;

		// Lists by changing into the directory and then back, so the caller's working directory is
		// kept.
		String currentWorkingDirectory = ftp.printWorkingDirectory();
		if (!FTPReply.isPositiveCompletion(ftp.cwd(path.getPath())))
			throw new IOException(ftp.getReplyString() + " " + path.getPath());
		FTPListParseEngine engine = ftp.initiateListParsing(null, null);
		FTPFile [] files = engine.getFiles();
		ftp.cwd(currentWorkingDirectory);
		RemoteFile [] ret = new RemoteFile[files.length];
		//Create an array of RemoteFiles
		for (int i = 0; i < files.length; i++) {
			ret[i] = new FTPCommonsRemoteFile(files[i]);
		}
		//Now sort.
		Arrays.sort(ret, new RemoteFile.RemoteFileComparator(false));
		return ret;
	}

	/**
	 * Determines if a file exists in a directory, by listing the
	 * directory and looking for the name. A null directory means the
	 * current one.
	 */
	public boolean exists(RemoteFile path, String file) {
		if (path==null)
			try {
				path = pwd();
			}
			catch (Exception e) {
			}
		if (path==null) return false;
		try {
			RemoteFile[] listing = dir(path);
			for (int i = 0; i < listing.length; i++) {
				String name = listing[i].getPath();
				// Matches entries given either as bare names or as paths ending in the name, with
				// either separator.
				if (name.equals(file) || name.endsWith("/" + file) || name.endsWith("\\" + file))
					return true;
			}
			return false;
		} catch (Exception e) {
			// Any listing failure, including a null listing, is reported as not existing.
			return false;
		}

	}

	/**
	 * See if a file exists.
	 */
	public boolean exists(RemoteFile file) {
		String path = file.getPath();
		int i = path.lastIndexOf("/");
		// A path with no slash is looked up in the current directory; one whose only slash is at
		// index 0 is looked up in the root.
		if (i>=0) {
			FTPCommonsRemoteFile root = FTPCommonsRemoteFile.createFTPFile(i==0 ? "/" : path.substring(0, i), true);
			String name = path.substring(i + 1, path.length());
			return exists(root, name);
		}
		else
			return exists(null, path);
	}

	/**
	 * Sets the connect mode.
	 * @param m The new mode: 0 for passive, 1 for active, -1 to detect it.
	 */
	public void setConnectMode(int m) {
		connectMode = m;
		if (!isConnected()) return;
		// Detection tries passive first; a 500 reply to a listing selects active mode (1), any
		// other reply keeps passive (0).
		if (connectMode==FTP_UNDEFINED) {
			ftp.enterLocalPassiveMode();
			//try a command, check the error code;
			try {
				ftp.listFiles();
				int reply = ftp.getReplyCode();
				if (reply==500)
					connectMode = FTP_ACTIVE;
				else
					connectMode = FTP_PASV;
			}
			catch (Exception e) {
				ErrorManager.println(e);
				// A failed probe also falls back to active mode.
				connectMode = FTP_ACTIVE;
			}
		}
		if (connectMode==FTP_PASV)
			ftp.enterLocalPassiveMode();
		else if (connectMode==FTP_ACTIVE)
			ftp.enterLocalActiveMode();
	}
	int connectMode;

	/**
	 * Sets the transfer type.
	 */
	public void setType(int type) {
		this.type = type;
		if (isConnected()) {
			try {
				// Type 2 maps to FTP file type 0 and type 3 to file type 2; other values send
				// nothing and only check the last reply.
				if (type == FTP_ASCII)
					ftp.setFileType(0);
				else if (type == FTP_BINARY)
					ftp.setFileType(2);
				int reply = ftp.getReplyCode();
				String replyString = ftp.getReplyString();
				if (!FTPReply.isPositiveCompletion(reply)) {
					// A rejected type disconnects; the exception is caught below and only printed.
					quit();
					throw new Exception(replyString);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Default 3, so uploads and downloads use file type 2 unless changed.
	 */
	int type = FTP_BINARY;

	/** @return true if connected to the server. */
	public boolean isConnected() {
		return ftp.isConnected();
	}

	/**
	 * Determines if you can write to a directory.
	 */
	public boolean canWrite(RemoteFile path) {
		return true;
	}

	/**
	 * Connects to the server.
	 * @param path The directory to cd to upon connecting to the server.
	 * @exception Exception if something high-level goes wrong, such as
	 * 		login errors.
	 */
	boolean connectB = true;
	public void connect(RemoteFile path) throws Exception {
		if (!isConnected()) {
			connectB = true;
			String replyString = null;
			ftp.connect(host);
			int reply = ftp.getReplyCode();
			replyString = ftp.getReplyString();
			if (!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new Exception(replyString);
			}
			// Login runs only after a positive greeting; any failure disconnects before throwing
			// with the server reply.
			connectB = ftp.login(user, password);
			reply = ftp.getReplyCode();
			replyString = ftp.getReplyString();
			if (!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new Exception(replyString);
			}
			// Mode and type can only be applied once connected, so the values stored earlier are
			// pushed now.
			setConnectMode(connectMode);
			setType(type);
			// With no folder asked for, the account's default folder.
			if (path==null && dir!=null)
				path = FTPCommonsRemoteFile.createFTPFile(dir, true);
			chdir(path);
		}
	}

	/**
	 * Sets the current file name.
	 * Has no effect on the actual connection.
	 */
	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}
	String currentFilename;

	/**
	 * Quits and disconnects from the server.
	 */
	public void quit() throws Exception {
		if (isConnected()) {
			try {
				// disconnect runs even if logout fails, so the socket is always closed.
				ftp.logout();
			}
			finally {
				ftp.disconnect();
			}
		}
	}

	/**
	 * Tests the connection.
	 * @return true if the connection could be established.
	 */
	public boolean testConnection() {
		try {
			// Connecting with a null path skips the cd step.
			connect(null);
			quit();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Puts a byte[] to the remote host.
	 * @param b The bytes to send.
	 * @param name The name of the file on the remote host.
	 */
	public void put(byte[] b, RemoteFile name) throws Exception {
		put(b, name, false);
	}

	/**
	 * Puts a byte[] to the remote host.
	 * @param b The bytes to send.
	 * @param remote The name of the file on the remote host.
	 * @param overwrite Replace existing if it exists.
	 */
	public void put(byte[] b, RemoteFile remote, boolean overwrite) throws Exception {
		// Recorded before sending so byte progress can be reported against the full size.
		transferBytes = b.length;
		if (overwrite)
			try {
				delete(remote);
		} catch (Exception e) {
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		try {
			put(remote, bis);
		} catch (Exception e) {
			throw e;
		}
		finally {
			bis.close();
		}
	}

	/**
	 * Sends a local file.
	 * @param localPath The local file to send.
	 * @param name The remote file to write to.
	 */
	public void put(String localPath, RemoteFile name) throws Exception {
		put(localPath, name, false);
	}

	/**
	 * Sends a local file.
	 * @param localPath The local file to send.
	 * @param remote The remote file to write to.
	 * @param overwrite Replace existing if it exists.
	 */
	public void put(String localPath, RemoteFile remote, boolean overwrite) throws Exception {
		if (overwrite)
			try {
				delete(remote);
			} catch (Exception e) {
			}
		FileInputStream fis = new FileInputStream(localPath);
		try {
			put(remote, fis);
		} catch (Exception e) {
			throw e;
		}
		finally {
			fis.close();
		}
	}

	private void put(RemoteFile remote, InputStream input) throws Exception {
		// Sets the transfer mode before every store.
		ftp.setFileTransferMode(10);
		ftp.storeFile(remote.getPath(), input);
		int reply = ftp.getReplyCode();
		String replyString = ftp.getReplyString();
		if (!FTPReply.isPositiveCompletion(reply))
			throw new IOException(replyString);
	}

	/**
	 * Aborts the connection.
	 */
	public void abort() {
		connectB = false;
		try {
			ftp.abort();
		}
		catch (Exception e) {
		}
	}
	
	RemoteListener remoteListener = null;
	public void addRemoteListener(RemoteListener remoteListener) {
		// Holds only one listener; adding another replaces the first.
		this.remoteListener = remoteListener;
	}
	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener==this.remoteListener)
			this.remoteListener = null;
	}
	
	boolean ignoreExistingFiles = false;
	public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}
	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}
}
