/*
 * Wraps an Apache Commons Net FTPClient and keeps host, login, port, timeout, connect mode,
 * transfer type and last directory in fields so a lost session can be rebuilt. Most operations
 * start with ensureConnection, which connects when needed or probes with NOOP and reconnects on
 * failure; connect logs in and reapplies mode, type and directory. Callers register consumer keys,
 * and once the last key is released a Swing timer quits the session after two idle seconds. A
 * shutdown hook also quits when the JVM exits.
 */
package com.t4l.io.location.ftp;

import com.obberex.swing.io.IOLocationGroup;
import com.t4l.error.ErrorManager;
import com.t4l.io.remote.RemoteListener;
import com.t4l.io.remote.ftp.DebugFTPClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashSet;

import javax.swing.Timer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**<b> I am a connection to a remote FTP server.</b><p>
 * 
 * Note that Logon is not established until you get the first file or a directory
 * listing.
 * You may have to test for existence of a file to get logged in.
 * */
public class FTPConnection implements IOLocationGroup {
	/**
	 * Replaced by a plain FTPClient when ensureConnection reconnects after a failed NOOP, so later
	 * calls no longer go through DebugFTPClient.
	 */
	FTPClient ftp;
	
	/** -1 = auto-detect, 0 = passive, 1 = active */
	int connectMode;
	/** 2 = ASCII, 3 = binary */
	int type = 3;
	/**
	 * Port and timeout are reapplied to the client at the start of every connect.
	 */
	int port;
	int timeout;
	String host; 
	String user; 
	String password;
	/**
	 * Updated by chdir and by every dir() listing; connect changes into it after login.
	 */
	String dir;
	String currentFilename;
	
	public FTPConnection() {
		ftp = new DebugFTPClient(new FTPClient());
		Runtime.getRuntime().addShutdownHook(new Thread("closing FTP connection") {
			@Override
			public void run() {
				try {
					quit();
				} catch(IOException e) { e.printStackTrace(); }
			}
		}
		);
	}
	/**<b>Call this method whenever you need a client connection.</b>
	 * This will automatically check the connection integrity if necessary
	 * */
	private void ensureConnection() {
		try {
			if(!ftp.isConnected()) {
				Thread.dumpStack();
				System.err.println("FTP isConnected() was false.");
					connect();
				System.err.println("FTP: reconnected successfully.");
				return;
			}
			try {
				// A connected socket can still be dead, so a NOOP probes it; on failure the old
				// client is quit, replaced and reconnected.
				ftp.sendNoOp();
			} catch(IOException e) {
				Thread.dumpStack();
				System.err.println("FTP sendNoOp() failed.");
				
				try {
					ftp.quit();
				} catch(IOException e2) {
					ErrorManager.println(e2);
				}
				ftp = new FTPClient();
				connect();
			
				System.err.println("FTP: reconnected successfully. " + ftp.sendNoOp());
			}
		} catch(IOException e) {
			// Wrapped as unchecked so callers that declare only FTPException still see
			// reconnection failures.
			RuntimeException e2 = new RuntimeException("FTP: an error occurred while reconnecting.");
			e2.initCause(e);
			throw e2;
		}
	}
	
	@Override
	public String toString() {
		return toString(false);
	}
	public String toString(boolean shouldShowPassword) {
		// The password is included only when asked for, so the plain toString() can be logged.
		if(shouldShowPassword) return "FTPConnect[ host=" + host + " user=" + user + " password=" + password + " port=" + port 
								+ " timeout="+timeout+" mode="+connectMode+" ]";
		else return "FTPConnect[ host=" + host + " user=" + user + " port=" + port 
			+ " timeout="+timeout+" mode="+connectMode+" ]";
	}
	public void setRemoteHost(String host) {
		String t = host.toLowerCase();
		if(t.startsWith("ftp:")) host = host.substring(4);
		t = host.toLowerCase();
		if(t.startsWith(":")) host = host.substring(1);
		t = host.toLowerCase();
		if(t.startsWith("/")) host = host.substring(1);
		t = host.toLowerCase();
		if(t.startsWith("/")) host = host.substring(1);
		this.host = host;
	}

	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}
	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}
	public void setPort(int port) {
		this.port = port;
		// Stored in the field as well, since connect reapplies the field value to the client each
		// time.
		ftp.setDefaultPort(port);
	}

	public int getPort() {
		return ftp.getDefaultPort();
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		ftp.setDefaultTimeout(timeout);
	}
	public int getTimeout() {
		return ftp.getDefaultTimeout();
	}
	public void chdir(String dir) throws FTPException {
		ensureConnection();
		// A null directory is accepted as a no-op, which lets connect call chdir(dir) before any
		// directory was set.
		if(dir==null) return;
		boolean changed;
		try {
			changed = ftp.changeWorkingDirectory(dir);
		} catch(Exception e) {
			throw new FTPException(e);
		}
		// The directory field changes only after the server confirms the change.
		if(!changed) throw new FTPException(ftp.getReplyString()+" "+dir);
		this.dir = dir;
	}
	/** Gets the working directory */
	public String pwd() throws FTPException{ 
		ensureConnection();
		try { return ftp.printWorkingDirectory(); }
		catch(IOException e){ throw new FTPException(e); }
	}
	/** deletes a given directory */
	public void rmdir( String dir, boolean recurse ) throws FTPException {
		// Skips "." and ".." so recursion never climbs into the directory itself or its parent.
		if( dir.endsWith("/.") || dir.equals(".") || dir.endsWith("/..") || dir.equals("..") ) {
			return;
		}
		// Listing goes through dir(), which also overwrites the remembered directory with this
		// path.
		FTPFile []listing = dir(dir);
		if(recurse) {
			for(int i=0; i<listing.length; i++) {
				if(listing[i].isDirectory()) {
					String dirName = listing[i].getName();
					String dpath = dir+"/"+dirName;
					if( !dpath.equals(dir) )
					rmdir(dpath, true);
				}
			}
		}
		// Files are deleted after any subdirectories, then RMD removes the directory; a
		// non-positive reply becomes an FTPException with that code.
		for(int i=0; i<listing.length; i++) 
			if(listing[i].isFile()){
				String filepath = dir+"/"+listing[i].getName();
				delete(filepath);
			}
		try {
			int reply = ftp.rmd(dir);
			if(!FTPReply.isPositiveCompletion(reply)){
				throw new FTPException(reply);
			}
		} catch(IOException e){ 
			throw new FTPException(e); 
		}
	}
	public void rename(String f, String t) 
			throws FTPException {
		ensureConnection();
		boolean renamed;
		try { renamed = ftp.rename(f,t); }
		catch(IOException e) {throw new FTPException(e);}
		if(!renamed) throw new FTPException(ftp.getReplyString()+" "+f);
	}
	public void delete(String file) throws FTPException {
		ensureConnection();
		if(!file.startsWith("/")) {
			// relative paths are resolved against the working directory
			file = pwd() + "/" + file;
		}
		try{
			boolean d = ftp.deleteFile(file);
			if(!d) throw new FTPException(ftp.getReplyString()+" "+file);
		} catch(IOException e){ 
			throw new FTPException(e); 
		}
	} 
	/** Gets the remote file */
	public void get(OutputStream os, String file) throws FTPException {
		ensureConnection();
		boolean retrieved;
		try { retrieved = ftp.retrieveFile(file, os); }
		catch(IOException e){ throw new FTPException(e); } 
		if(!retrieved) throw new FTPException(ftp.getReplyString()+" "+file);
	}

	public byte[] get(String file) throws FTPException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);
		return bos.toByteArray();
	}

	public void get( String local, String file ) 
			throws FTPException, IOException {
		FileOutputStream fos = new FileOutputStream(local);
		get(fos, file);
		fos.close();
	}
	/** Makes the given dir under the given dir, or the cwd if dir is null; 
	 * the directory name is given by name
	 *  */
	public void mkdir(String dir, String name ) throws FTPException {
		ensureConnection();
		// The working directory is saved and restored, so the caller's directory is unchanged
		// after the call.
		if(dir == null) dir = pwd();
		String cdir = pwd();
		chdir(dir);
		if(!exists(dir,name)) {
			try {
				ftp.makeDirectory(name);
			} catch(IOException e) {
				throw new FTPException(e);
			}
		}
		chdir(cdir);
	}
	/** builds a directory listing: files and dirs */
	public FTPFile[] dir(String path) throws FTPException {
		ensureConnection();
		// A failed pwd leaves path null, and the method then returns null instead of throwing.
		if(path == null) try{ path = pwd(); }catch(Exception e){}
		if(path == null) return null;

		try {
			FTPFile[] files = ftp.listFiles(path);
			dir = path;
			return files;
		} catch(IOException e){ 
			throw new FTPException(e); 
		}
	}
	/**returns true if this string corresponds with the names of a directory list
	 */
	public boolean exists(String path, String file) {
		if(path == null) try{ path = pwd(); }catch(Exception e){};
		if(path == null) return false;
		try{
			FTPFile[] listing = dir(path);
			// The root with an empty name counts as existing without matching any entry.
			if(path.equals("/")&&file.equals("")) return true;
			for(int i=0; i<listing.length;i++) {
				String name = listing[i].getName();
				// Matches a bare name, or a name ending in the file after a slash or backslash,
				// e.g. "/pub/a.txt" matches "a.txt".
				if(name.equals(file) 
						|| name.endsWith("/"+file)
						|| name.endsWith("\\"+file)
						) return true;
			}
			return false;
		}catch(Exception e){ return false; }
	}
	/**
	 * @param path
	 * if given a full path, will check for existing of that file. Otherwise, the
	 * existence of name is determined in the current dir.
	 * */
	public boolean exists(String path) {
		// "/a/b.txt" checks "b.txt" in "/a"; "/b.txt" checks it in "/"; "b.txt" checks it in the
		// working directory.
		int i = path.lastIndexOf("/");
		if(i>=0) {
			String root = i>0 ? path.substring(0,i) : "/";
			String file = path.substring(i+1,path.length());
			return exists(root,file);
		} else {
			return exists(null,path);
		}
	}
	public void setConnectMode( int m ){
		connectMode = m;
		// While disconnected the mode is only stored; connect applies it after login.
		if(!isConnected()) return;
		if(connectMode == -1) {
			// auto-detect: try passive first, fall back to active if the server rejects it
			ftp.enterLocalPassiveMode();
			try {
				ftp.listFiles();
				int reply = ftp.getReplyCode();
				if (reply == 500) {
					connectMode = 1;
				} else {
					connectMode = 0;
				}
			} catch (Exception e){ 
				ErrorManager.println(e);
				connectMode = 1;
			}
		}
		if(connectMode == 0)
			ftp.enterLocalPassiveMode();
		else if(connectMode == 1)
			ftp.enterLocalActiveMode();
	}
	public void setType(int type){
		this.type = type;
		if(!isConnected()) return;
		try{
			// Type 2 maps to the client's ASCII file type (0) and type 3 to binary (2).
			if( this.type == 2 )
				ftp.setFileType(0);
			else if( this.type == 3 )
				ftp.setFileType(2);
			int reply = ftp.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new FTPException(reply);
			}
		} catch(Exception e) { 
			e.printStackTrace(); 
		}
	}
	/**Checks if this is connected */
	public boolean isConnected() { return ftp.isConnected(); }
	
	/**
	 * Set to the login result in connect and cleared by abort.
	 */
	boolean connectB = true;
	public void connect() throws SocketException, IOException {
		ftp.setDefaultPort(port);
		ftp.setDefaultTimeout(timeout);
		if(!ftp.isConnected()) {
			connectB = true;
			String replyString = null;
			// A negative reply to either the connect or the login quits and throws an FTPException
			// carrying that reply code.
			ftp.connect(host);
			int reply = ftp.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new FTPException(reply);
			}
			connectB = ftp.login(user, password);
			reply = ftp.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new FTPException(reply);
			}
			// Mode and type are reapplied after login because both calls return early while
			// disconnected.
			setConnectMode(connectMode);
			setType( type );
			// A missing working directory is logged rather than failing the connection.
			try { chdir(dir); } catch(FTPException e) { ErrorManager.println(e); }
		}
	}
	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}
	/**Logs out and disconnects, if connected*/
	public void quit() throws FTPException { 
		// Logout is attempted only when connected, but disconnect always runs in the finally
		// block.
		if(isConnected()) try{ ftp.logout(); } catch(IOException e){ throw new FTPException(e); }
		finally{
			try{
				ftp.disconnect();
			} catch(IOException e){ throw new FTPException(e); }
		}
	}
	long lastRelease = -1;
	/**
	 * Ticks every 2000 ms; it quits and stops once no consumers are registered and more than 2000
	 * ms have passed since the last release, so quitting can happen on the first tick after start
	 * or on the next.
	 */
	Timer consumerWatcher = new Timer(2000,new ActionListener(){
		public void actionPerformed(ActionEvent e){
			long elapsed = System.currentTimeMillis()-lastRelease;
			if(activeConsumers.size()==0 && elapsed>2000){
				try{ 
					quit();
					consumerWatcher.stop();
				} catch(IOException e2){ e2.printStackTrace(); }
			}
		}
	});
	HashSet activeConsumers = new HashSet();
	/** 
	 * returns a consumer key
	 */
	synchronized public Object addConsumer(){
		Double key;
		do{
			// Random keys are drawn until one is not already in the set, so every active key is
			// distinct.
			key = new Double(Math.random());
		} while(activeConsumers.contains(key));
		activeConsumers.add(key);
		return key;
	}
	synchronized public void releaseConsumer(Object key){
		activeConsumers.remove(key);
		lastRelease = System.currentTimeMillis();
		// A later addConsumer does not stop the timer, but the tick sees a non-empty set and does
		// nothing.
		if(activeConsumers.size()==0) consumerWatcher.start();
	}
	/** Connects and disconnects once; returns true if it was successful */
	public boolean testConnection(){
		// Success requires both the connect and the quit to complete without an exception.
		try{
			connect();
			quit();
			return true;
		}catch(Exception e){ 
			return false; 
		}
	}

	public void put(byte[] b, String name) throws FTPException, IOException { 
		put(b, name, false);
	}
	public FTPClient getClient(){ return ftp; }
	
	public void put(byte[] b, String name, boolean shouldReplace) throws FTPException, IOException { 
		ensureConnection();
		// With shouldReplace, a delete failing with reply 550 is ignored silently, other errors
		// are printed, and the upload goes ahead either way.
		if(shouldReplace){
			try{
				delete(name);
			} catch(FTPException e) {
				int replyCode = e.getReplyCode();
				if(replyCode==550) {
					//it's OK to not complain about a Server Error #550
				} else {
					e.printStackTrace();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		try { put(name, bis); }
		finally { bis.close(); }
	}
	public void put(String localPath, String name) throws FTPException, IOException {
		put(localPath, name, false);
	}
	
	public void put(String localPath, String name, boolean shouldReplace) throws FTPException, IOException {
		ensureConnection();
		if(shouldReplace){
			try{
				// This variant ignores every delete failure before uploading.
				delete(name);
			}catch(Exception e){}
		}
		FileInputStream fis = new FileInputStream(localPath);
		try { put(name, fis); }
		catch(IOException e) {
			System.err.println("name = \""+name+"\"");
			System.err.println("localPath = \""+localPath+"\" (exists = "+new File(localPath).exists()+")");
			throw new FTPException(e);
		}
		finally { fis.close(); }
	}
	
	public void put(String remote, InputStream input) throws FTPException {
		ensureConnection();
		try {
			// ensure parent path for remote
			// the last "bit" of remote is the file
			int i = remote.lastIndexOf("/");
			if(i!=-1) {
				String parentPath = remote.substring(0,i+1);
				ftp.makeDirectory(parentPath);
			}
			
			// 10 = stream transfer mode
			ftp.setFileTransferMode( 10 );
			ftp.storeFile(remote, input);
			// storeFile's own result is not used; success is judged from the reply code.
			int reply = ftp.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply)) throw new FTPException(reply);
		} catch(FTPException e){ 
			throw e;
		} catch(IOException e){ 
			throw new FTPException( e ); 
		}
	}
	public void abort() {
		connectB = false;
		// Errors from the client's abort are ignored.
		try { ftp.abort(); } catch(Exception e) {}
	}
	RemoteListener remoteListener = null;
	public void addRemoteListener(RemoteListener remoteListener) {
		// Only one listener is held; adding another replaces it.
		this.remoteListener = remoteListener;
	}
	public void removeRemoteListener(RemoteListener remoteListener) {
		// Only removed if it is the same instance that is currently held.
		if(remoteListener == this.remoteListener) this.remoteListener = null;
	}
	boolean ignoreExistingFiles = false;
	public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}
	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}
}
