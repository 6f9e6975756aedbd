/*
 * Implements the Remote interface over HTTP. Each server operation builds a POST to /xml.php on
 * the configured scheme, host and port, with a "q" action parameter, and runs it through an
 * HttpClient from the shared factory. The whole reply is read into lastReply by logReply and then
 * parsed as XML to find a server error. Directories are server categories and files are items
 * inside them, both held as CloudRemoteFile objects with an id, name, type and parent. The field
 * currentDirectory is shared state: dir replaces it after each successful listing, and delete,
 * put, rename and rmdir read it, so a listing or chdir must come before those calls.
 */
package com.t4l.io.remote.cloud;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.net.HttpClientFactory;
import com.t4l.xml.DomUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Cloud implements Remote {
	JFrame frame;
	int port = 80;
	int timeout;
	/**
	 * Only user and password are read in the shown code; checkConnection sends them as form
	 * parameters on every login.
	 */
	String host, user, password, md5password, basicAuthentication;
	/**
	 * Null until the first successful listing; dereferenced without a check by delete, put and
	 * rmdirCloud.
	 */
	CloudRemoteFile currentDirectory;
	/**
	 * The request most recently built by makeMethod, kept so abort can cancel whatever request is
	 * in flight.
	 */
	HttpMethod currentMethod;
	String scheme = "http";
	/**
	 * A single listener; adding one replaces the previous one.
	 */
	RemoteListener remoteListener = null;
	/**
	 * Percent-encodes the file name inside the hand-built upload body.
	 */
	URLCodec urlCodec = new URLCodec();

	public Cloud (JFrame frame) {
		this.frame = frame;
	}
	/**
	 * Copies host, credentials, port and timeout from the account; no request is sent until
	 * connect or another operation runs.
	 */
	public Cloud (JFrame frame, RemoteAccount account)
			throws Exception {
		this(frame);
		loadAccount(account);
	}
	/**
	 * Any exception from abort is swallowed, so calling this with no request in flight, or after
	 * it has finished, never throws.
	 */
	public void abort () {
		try {
			if (currentMethod != null) {
				currentMethod.abort();
			}
		} catch (Exception e) {
		}
	}
	@Override
	public void addRemoteListener (RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}
	@Override
	public boolean canWrite(RemoteFile path) {
		return true;
	}
	/**
	 * Does nothing when there is no current directory, no known parent, or when the parent's id is
	 * the very same object as the current one's; otherwise it lists the parent, which makes it
	 * current.
	 */
	@Override
	public void cdup () throws Exception {
		if (currentDirectory==null) {
			return;
		}
		if (currentDirectory.getParentFile()==null) {
			return;
		}
		if (currentDirectory.getId()==currentDirectory.getParentFile().getId()) {
			return;
		}
		chdir(currentDirectory.getParentFile());
	}
	/**
	 * dir sets currentDirectory only after the reply parses, but it can still throw afterwards;
	 * for example, a non-numeric size element makes Long.parseLong fail after the directory was
	 * replaced. So the old directory is restored before the same exception is rethrown.
	 */
	@Override
	public void chdir (RemoteFile d) throws Exception {
		CloudRemoteFile oldDir = currentDirectory;
		Exception ex = null;
		try {
			dir(d);
		} catch (Exception e) {
			currentDirectory = oldDir;
			ex = e;
		}
		if (ex != null) {
			throw ex;
		}
	}
	@Override
	public void connect (RemoteFile path) 
			throws Exception {
		// The path is not otherwise used; this performs a full remotelogin and throws on a bad
		// status or on an error element in the reply.
		checkConnection(path,true);
	}
	@Override
	public void delete (RemoteFile file) 
			throws Exception {
		delete((CloudRemoteFile)file, currentDirectory.getType());
	}
	/**
	 * When the file's id equals the current directory's id, the whole project is removed with
	 * "deleteproject". Otherwise "deletefile" sends the current directory's id as fileId and the
	 * file's id as name.
	 */
	public void delete (CloudRemoteFile file, String type) 
			throws Exception {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		if (file.getId().equals(currentDirectory.getId())) {
			method = makeMethod("deleteproject");
			((PostMethod)method).addParameter("fileId", file.getId());
			((PostMethod)method).addParameter("type", type);
		} else {
			method = makeMethod("deletefile");
			((PostMethod)method).addParameter("fileId", currentDirectory.getId());
			((PostMethod)method).addParameter("name", file.getId());
			((PostMethod)method).addParameter("type", type);			
		}
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
		String response = getLastReply();
		// Only statuses 200, 207 and 301 with a non-empty body are inspected; any other status or
		// an empty body ends the delete without an exception.
		if ((status==207 || status==200 || status==301) && response != null && response.length()>0) {
			Element xml = DomUtils.parseXML(response);
			String err = DomUtils.getError(xml);
			if(err!=null) {
				throw new IllegalArgumentException("Unable to delete file "+file+": "+err);
			}
		}
	}	
	/**
	 * A null path falls back to currentDirectory; when both are null, no catId is sent. Returns
	 * null for any other status, an empty reply, or a missing Categories or Category element, so
	 * callers must be ready for null as well as an empty array.
	 */
	@Override
	public RemoteFile[] dir (RemoteFile path)
			throws Exception {
		if(path==null && currentDirectory!=null) {
			path=currentDirectory;
		}
		HttpClient httpClient = getHttpClient();
		HttpMethod method = makeMethod("listprojects");
		if (path!=null) {
			((PostMethod)method).addParameter("catId", ((CloudRemoteFile) path).getId());
		}
		((PostMethod)method).addParameter("excludeFiles", "0");
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();		
		String response = getLastReply();
		if ((status==207 || status==200 || status==301)) {
			if (response==null || response.length()==0) return null;
			Element root = DomUtils.parseXML(response);
			Vector files = new Vector();

			if (root == null) {
				return null;
			}
			Node cats = DomUtils.findChildNode(root, "Categories");
			if (cats == null) {
				return null;
			}
			Node category = DomUtils.findChildNode(cats, "Category");
			if (category == null) {
				return null;
			}
			// the category listed is the current directory from now on
			String id = childText(category, "id");
			// The caller's object is kept when the ids match, so its parent link survives.
			// Otherwise a new entry with a null parent is made, and cdup stops there.
			if (path instanceof CloudRemoteFile && id != null && id.equals(((CloudRemoteFile) path).getId())) {
				currentDirectory = (CloudRemoteFile) path;
			} else {
				currentDirectory = new CloudRemoteFile(id, childText(category, "name"), childText(category, "type"), true, null, 0);
			}
			Node subcats = DomUtils.findChildNode(category, "Categories");
			if (subcats!=null) {
				NodeList subcatNodes = subcats.getChildNodes();
				for(int i=0; i<subcatNodes.getLength(); i++) {
					Node node = subcatNodes.item(i);
					if (node.getNodeType()==Node.ELEMENT_NODE) {
						// Subcategories become directory entries with size 0, parented to the
						// directory just made current.
						files.add(new CloudRemoteFile(childText(node, "id"), childText(node, "name"), childText(node, "type"), true, currentDirectory, 0));
					}
				}
			}
			Node subfiles = DomUtils.findChildNode(category, "Files");
			if (subfiles!=null) {
				NodeList fileNodes = subfiles.getChildNodes();
				for(int i=0; i<fileNodes.getLength(); i++) {
					Node node = fileNodes.item(i);
					if (node.getNodeType()==Node.ELEMENT_NODE){
						// files take the type of the category they are in
						String size = childText(node, "size");
						// A missing size element gives -1. A present one is trimmed and parsed, so
						// " 2048 " gives 2048 and non-numeric text throws NumberFormatException.
						files.add(new CloudRemoteFile(childText(node, "id"), childText(node, "title"), currentDirectory.getType(), false, currentDirectory, size == null ? -1 : Long.parseLong(size.trim())));
					}
				}
			}

			// Subcategories come first, then files, each group in document order.
			return (RemoteFile[])files.toArray(new RemoteFile[files.size()]);
		}
		return null;
	}
	/** The text of the node's child element of that name, or null. */
	private static String childText (Node node, String name) {
		Node child = DomUtils.findChildNode(node, name);
		return child == null ? null : DomUtils.getNodeValue(child);
	}
	/**
	 * With a non-null file name, reports whether any listed entry's name or id equals it. With
	 * null, reports only whether the listing came back non-null. The finally block restores
	 * currentDirectory, so probing never moves the working directory, and any exception yields
	 * false.
	 */
	@Override
	public boolean exists (RemoteFile path, String file) {
		CloudRemoteFile oldDir = currentDirectory;
		try {
			RemoteFile dirs[] = dir(path);
			if (file != null) {
				for (int i=0; i<dirs.length; i++) {
					if (file.equals(dirs[i].getName()) || file.equals(((CloudRemoteFile)dirs[i]).getId())) {
						return true;
					}
				}
			}			
			return file == null && dirs != null;
		} catch (Exception e) {
			return false;
		} finally {
			currentDirectory = oldDir;
		}
	}
	@Override
	public boolean exists (RemoteFile path) {
		return exists(path, null);
	}
	/**
	 * The body goes straight to out in chunks of up to 1024 bytes until read returns 0 or -1; out
	 * is not closed, and lastReply is left unchanged because logReply is not called.
	 */
	@Override
	public void get (OutputStream out, RemoteFile file)
			throws Exception {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = makeMethod("loadfile");
		((PostMethod)method).addParameter("fileId", ((CloudRemoteFile)file).getId());
		int status = httpClient.executeMethod(method);
		if (status==207 || status==200 || status==301) {
			DataInputStream in = new DataInputStream(method.getResponseBodyAsStream());
			byte buffer[] = new byte[1024];
			while (true) {
				int l = in.read(buffer);
				if (l<=0)break;
				out.write(buffer, 0, l);
			}
			in.close();
		} else {
			method.releaseConnection();
			throw new IllegalArgumentException("Server Error: "+status+" Could not load file: \""+file+"\"");
		}
		method.releaseConnection();
	}
	@Override
	public byte[] get (RemoteFile file)
			throws Exception {
		// Buffers the whole remote file in memory.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		get(bos,file);

		bos.close();

		return bos.toByteArray();
	}
	@Override
	public void get (String local, RemoteFile file) throws Exception {
		// FileOutputStream creates the local file or truncates an existing one before any byte is
		// fetched.
		FileOutputStream fos = new FileOutputStream(local);

		get(fos,file);

		fos.close();
	}
	boolean ignoreExistingFiles = false;
	public void ignoreExistingFileCheck (boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}
	@Override
	public boolean isConnected () {
		try {
			checkConnection(null, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}
	@Override
	public void loadAccount (RemoteAccount account) 
			throws Exception {
		setRemoteHost(account.getHost());
		setLogin(account.getUser(), account.getPassword());
		setPort(account.getPort());
		setTimeout(account.getTimeout());
	}
	@Override
	public void mkdir (RemoteFile dir, String name) 
			throws Exception {
		if (dir == null) dir  = currentDirectory;
		HttpClient httpClient = getHttpClient();
		HttpMethod method = makeMethod("createcategory");
		((PostMethod)method).addParameter("name", name);
		((PostMethod)method).addParameter("parentId", ((CloudRemoteFile)dir).getId());
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();		
		String response = getLastReply();
		if ((status==207 || status==200 || status==301)) {
			if (response==null || response.length()==0) return;
			Element xml = DomUtils.parseXML(response);
			String err = DomUtils.getError(xml);
			if(err!=null) {
				throw new IllegalArgumentException("Server Error: "+err);
			}			
		} else {
			throw new IllegalArgumentException("Server Error: "+status+" Could not create directory: \""+name+"\"");
		}
	}
	@Override
	public void put (byte[] b, RemoteFile name) throws Exception {
		put(b,name,false);
	}
	@Override
	public void put (byte[] b, RemoteFile name, boolean overwrite)
			throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(b);

		put(is,b.length,name,overwrite);

		is.close();
	}

	@Override
	public void put (String localPath, RemoteFile name)
			throws Exception {
		put(localPath,name,false);
	}

	@Override
	public void put (String localPath, RemoteFile name, boolean overwrite)
			throws Exception {
		File f = new File(localPath);
		if (!f.exists() && !f.canWrite()) {
			throw new NullPointerException();
		}
		FileInputStream in = new FileInputStream(f);
		put(in,(int)f.length(),name,overwrite);
	}
	/**
	 * Sends a hand-built URL-encoded form: a UTF-8 prefix of q, fileId, type and the encoded name,
	 * ending in "&file=", followed directly by the raw bytes of in. The content length must cover
	 * both parts, so a 100-byte file behind a 60-byte prefix is declared as 160 bytes. fileId is
	 * the string form of currentDirectory.
	 */
	private void put (InputStream in, int byteLength, RemoteFile file, boolean overwrite) 
			throws Exception {
		String action = "savefileimmediately";
		StringBuffer params = new StringBuffer();
		params.append("q="+action);
		params.append("&fileId="+currentDirectory);
		params.append("&type="+currentDirectory.type);
		params.append("&name="+urlCodec.encode(file.getName()));
		params.append("&file=");
		byte pb[] = params.toString().getBytes("utf-8");
		ByteArrayInputStream bis = new ByteArrayInputStream(params.toString().getBytes("utf-8"));
		byteLength += pb.length;
		
		SequenceInputStream sis = new SequenceInputStream(bis, in);
		
		HttpClient httpClient = getHttpClient();
		HttpMethod method = makeMethod("listprojects");
		NameValuePair[] p = ((PostMethod)method).getParameters();
		// drop the default parameters; the request body carries them all
		for (int i=0; i < p.length; i++) {
			((PostMethod)method).removeParameter(p[i].getName());
		}
		((PostMethod)method).setRequestEntity(new InputStreamRequestEntity(sis, byteLength));
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();		
		String response = getLastReply();
		if ((status==207 || status==200 || status==301)) {
			if (response==null || response.length()==0) return;
			Element xml = DomUtils.parseXML(response);
			String err = DomUtils.getError(xml);
			if(err!=null) {
				throw new IllegalArgumentException("Unable to save file "+currentDirectory+": "+file.getName());
			}			
		}
	}
	@Override
	public RemoteFile pwd () throws Exception {
		return currentDirectory;
	}
	@Override
	public void quit () throws Exception {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = makeMethod("remotelogout");
		httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
	}
	@Override
	public void removeRemoteListener (RemoteListener remoteListener) {
		if (remoteListener==this.remoteListener) {
			this.remoteListener = null;
		}
	}
	@Override
	public void rename (RemoteFile file, String newname)
			throws Exception {
		CloudRemoteFile cf = ((CloudRemoteFile)file);
		RemoteFile[] files = dir(currentDirectory);
		for(int i=0; i < files.length; i++) {
			if(files[i].isFile() && files[i].getName()==file.getName()) {
				cf = (CloudRemoteFile)files[i];
				break;
			}			
		}
		if (cf==null) {
			throw new FileNotFoundException("Unable to find file "+file.getName());
		}
		renameCloud(cf,newname);
	}
	/**
	 * Directories use "renamecategory" keyed by catId; files use "rename" keyed by fileId.
	 */
	private void renameCloud (CloudRemoteFile file, String newname)
			throws Exception {
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		if(file.isDirectory()) {
			method = makeMethod("renamecategory");
			((PostMethod)method).addParameter("catId", file.getId());
			((PostMethod)method).addParameter("name", newname);
		} else {
			method = makeMethod("rename");
			((PostMethod)method).addParameter("fileId", file.getId());
			((PostMethod)method).addParameter("name", newname);
		}
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();		
		String response = getLastReply();		
		if ((status==207 || status==200 || status==301)) {
			if (response==null || response.length()==0) return;
			Element xml = DomUtils.parseXML(response);
			String err = DomUtils.getError(xml);
			if(err!=null) {
				throw new IllegalArgumentException("Unable to rename file "+file+": "+err);
			}			
		}				
	}
	@Override
	public void rmdir (RemoteFile dir) throws Exception {
		rmdir(dir,true);
	}
	@Override
	public void rmdir (RemoteFile dir, boolean recurse) throws Exception {
		CloudRemoteFile delFile = null;
		RemoteFile[] files = dir(currentDirectory);
		for(int i=0; i < files.length; i++) {
			if(!files[i].isFile() && ((CloudRemoteFile)files[i]).getId().equals(((CloudRemoteFile)dir).getId())) {
				delFile =(CloudRemoteFile)files[i];
				break;
			}			
		}
		if (delFile==null) {
			throw new FileNotFoundException("Unable to find file "+dir);
		}
		rmdirCloud(delFile,recurse);
	}
	/**
	 * With recurse, listing dir makes it current. Subcategories are removed depth first and files
	 * are deleted with dir's type. After each nested call, currentDirectory is reset to dir
	 * because the nested listings moved it, and delete both compares against and sends its id. The
	 * category itself is then deleted with uncategorizeFiles set to 1.
	 */
	private void rmdirCloud (CloudRemoteFile dir, boolean recurse) throws Exception {
		if (recurse) {
			RemoteFile[] files = dir(dir);
			for(int i=0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					rmdirCloud((CloudRemoteFile)files[i],true);
					currentDirectory = dir;
				} else {
					delete((CloudRemoteFile)files[i], dir.type);
				}
			}		
		}
		HttpClient httpClient = getHttpClient();
		HttpMethod method = makeMethod("deletecategory");
		((PostMethod)method).addParameter("catId", dir.getId());
		((PostMethod)method).addParameter("uncategorizeFiles", "1");
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();		
		String response = getLastReply();		
		if ((status==207 || status==200 || status==301)) {
			if (response==null || response.length()==0) return;
			Element xml = DomUtils.parseXML(response);
			String err = DomUtils.getError(xml);
			if(err!=null) {
				throw new IllegalArgumentException("Unable to delete file "+dir+": "+err);
			}			
		}				
	}
	/**
	 * Takes effect at the next login; nothing is sent here.
	 */
	public void setLogin (String user, String password) {
		this.user = user;
		this.password = password;
	}
	public void setPort (int port) {
		this.port = port;
	}
	@Override
	public void setRemoteHost (String host) {
		this.host = host;
	}
	@Override
	public void setTimeout (int timeout) {
		this.timeout = timeout;
	}
	/**
	 * With authenticate, posts remotelogin with the stored credentials; otherwise posts whoami.
	 * Success statuses with an empty body count as connected. 401 and 405 get specific messages,
	 * and every other status reports that the connection failed.
	 */
	private void checkConnection (RemoteFile path, boolean authenticate)
			throws Exception {
		if(path==null) {
			path=currentDirectory;
		}
		HttpClient httpClient = getHttpClient();
		HttpMethod method;
		if(authenticate) {
			method = makeMethod("remotelogin");
			((PostMethod)method).addParameter("username", user);
			((PostMethod)method).addParameter("password", password);
		} else {
			method = makeMethod("whoami");
		}
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();		
		String response = getLastReply();

		if ((status==207 || status==200 || status==301)) {
			if (response==null || response.length()==0) return;
			Element xml = DomUtils.parseXML(response);
			String err = DomUtils.getError(xml);
			if(err!=null) {
				throw new IllegalArgumentException("Server Error: "+err);
			}			
		} else {
			if (status==401) {	
				throw new IllegalArgumentException("Server Error: \""+status+"\" Authorization Required.");	
			} else if (status==405) {
				throw new IllegalArgumentException("Server Error: \""+status+"\" Method Not Allowed.");
			} else {
				throw new IllegalArgumentException("Server Error: \""+status+"\" Could not connect.");
			}
		}
	}
	/**
	 * Applies the timeout as the socket timeout on every call; in commons HttpClient a value of 0
	 * means no read timeout. The compatibility cookie policy is also set each time.
	 */
	private HttpClient getHttpClient () {
		HttpClient client = HttpClientFactory.getClient();
		client.getParams().setSoTimeout(timeout);
		client.getParams().setCookiePolicy("compatibility");
		return client;
	}
	private HttpMethod makeMethod (String action) 
			throws URISyntaxException {
		URI uri = new URI(scheme, null, host,	port, "/xml.php", null, null);
		PostMethod method = new PostMethod(uri.toString());
		method.addParameter("q",action);
		currentMethod = method;
		return method;
	}
	// bytes transferred logging follows
	public void bytesTransferred (long count, long total) {
		if(remoteListener!=null) {
			remoteListener.bytesTransferred(count,total);
		}		
	}
	public void bytesTransferred (long count) {
		if(remoteListener!=null) {
			remoteListener.bytesTransferred(count);
		}
	}
	public void logCommand (String cmd) {
		if(remoteListener!=null) {
			remoteListener.logCommand(cmd);
		}		
	}
	/**
	 * Shared by all operations, so getLastReply must be read right after the logReply of the same
	 * request.
	 */
	String lastReply = "";
	public void logReply (InputStream reply) {
		// Cleared first, so a null stream or a read failure leaves an empty string, which callers
		// treat as no reply.
		lastReply = "";
		if(reply==null) {
			return;
		}
		try {
			// Uses the platform default charset, and readLine drops line breaks, so a multi-line
			// reply is joined into one line.
			BufferedReader in = new BufferedReader(new InputStreamReader(reply));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while((line=in.readLine())!=null) {
				buffer.append(line);
			}
			lastReply = buffer.toString();			
			_logReply(lastReply);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	public void _logReply (String reply) {
		if(remoteListener!=null) {
			remoteListener.logReply(reply);
		}
	}
	private String getLastReply() {
		return lastReply;
	}
}
