/*
 * Implements Remote over WebDAV with Apache HttpClient 3. Each operation builds one HTTP method
 * for a URL made from the host, port, current folder and path. It runs that method on a client
 * from HttpClientFactory, given the timeout and credentials on each call, and releases the
 * connection in a finally block. chdir and cdup only edit the currentDir string and send no
 * request. connect proves the server answers by listing a folder, then sets the flag that
 * isConnected and canWrite report. The running method is kept for abort, and one optional
 * RemoteListener hears each request, reply and progress count.
 */
package com.t4l.io.remote.webdav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.t4l.io.MiscIO;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.net.HttpClientFactory;

/** A connection to a WebDAV server (HTTP with PROPFIND, MKCOL, MOVE, PUT and DELETE). */
public class WebDav implements Remote {
	/** A method of WebDAV that HttpClient 3 lacks. */
	static class DavMethod extends EntityEnclosingMethod {
		/**
		 * getName returns this verb, which HttpClient writes on the request line.
		 */
		private final String name;

		DavMethod(String name, String uri) {
			super(uri);
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final JFrame frame;
	private String host;
	private String user;
	private String password;
	/**
	 * Port 80 and a 30000 ms socket timeout apply until the account's settings change them.
	 */
	private int port = 80;
	private int timeout = 30000;
	/**
	 * Relative paths resolve against this folder; chdir and cdup keep a trailing slash on it.
	 */
	private String currentDir = "/";
	private boolean connected = false;
	/**
	 * When true, put(filepath, f, false) skips the existence check.
	 */
	private boolean ignoreExisting = false;
	private RemoteListener listener;
	private HttpMethod currentMethod;

	public WebDav(JFrame frame) {
		this.frame = frame;
	}

	public void loadAccount(RemoteAccount acct) throws Exception {
		setRemoteHost(acct.getHost());
		setLogin(acct.getUser(), acct.getPassword());
		// Hands this connection to the account so it can apply its own settings. An empty or null
		// default folder starts at "/".
		acct.putSettings(this);
		String d = acct.getDefaultDir();
		currentDir = (d == null || d.length() == 0) ? "/" : d;
	}

	public void setRemoteHost(String host) {
		this.host = host;
	}

	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setPort(int p) {
		port = p;
	}

	public void setTimeout(int t) {
		timeout = t;
	}

	private String url(String path) throws Exception {
		if (!path.startsWith("/"))
			path = (currentDir.endsWith("/") ? currentDir : currentDir + "/") + path;
		String h = host;
		String scheme = "http";
		int i = h.indexOf("://");
		if (i >= 0) {
			scheme = h.substring(0, i);
			h = h.substring(i + 3);
		}
		int slash = h.indexOf('/');
		String base = "";
		if (slash >= 0) {
			base = h.substring(slash);
			h = h.substring(0, slash);
			if (base.endsWith("/"))
				base = base.substring(0, base.length() - 1);
		}
		return new URI(scheme, null, h, port, base + path, null, null).toASCIIString();
	}

	/**
	 * Credentials apply to any scope and are sent preemptively, so the first request already
	 * carries them. With no user, none are set here.
	 */
	private HttpClient client() {
		HttpClient c = HttpClientFactory.getClient();
		c.getParams().setSoTimeout(timeout);
		if (user != null && user.length() > 0) {
			c.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
			c.getParams().setAuthenticationPreemptive(true);
		}
		return c;
	}

	/**
	 * currentMethod is set before the call blocks, so abort can cancel it. The listener sees lines
	 * such as "PROPFIND /docs/" and "207 Multi-Status".
	 */
	private int execute(HttpMethodBase m) throws IOException {
		currentMethod = m;
		if (listener != null)
			listener.logCommand(m.getName() + " " + m.getPath());
		int status = client().executeMethod(m);
		if (listener != null)
			listener.logReply(status + " " + m.getStatusText());
		return status;
	}

	/**
	 * Any status outside 200 to 299 throws: a 201 from PUT or MKCOL passes, a 404 becomes an
	 * IOException with that code and its status text.
	 */
	private static void check(int status, HttpMethodBase m) throws IOException {
		if (status < 200 || status >= 300)
			throw new IOException("Server Error: \"" + status + "\" " + m.getStatusText());
	}

	/**
	 * A null file means the current folder.
	 */
	private String path(RemoteFile f) {
		return f == null ? currentDir : f.getPath();
	}

	/**
	 * Only the string changes, so a missing folder shows up at the next request. For example,
	 * "sub" while in "/a/" becomes "/a/sub/".
	 */
	public void chdir(RemoteFile dir) throws Exception {
		String p = dir.getPath();
		if (!p.startsWith("/"))
			p = (currentDir.endsWith("/") ? currentDir : currentDir + "/") + p;
		if (!p.endsWith("/"))
			p = p + "/";
		currentDir = p;
	}

	public void cdup() throws Exception {
		String p = new WebDavRemoteFile(currentDir, true).getParentPath();
		// At the root the parent is null and the folder stays "/"; otherwise the parent gets the
		// trailing slash chdir gives.
		currentDir = p == null ? "/" : (p.endsWith("/") ? p : p + "/");
	}

	public RemoteFile pwd() throws Exception {
		return new WebDavRemoteFile(currentDir, true);
	}

	public void rmdir(RemoteFile dir) throws Exception {
		delete(dir);
	}

	/** A DELETE of a collection removes its contents too. */
	public void rmdir(RemoteFile dir, boolean recursive) throws Exception {
		delete(dir);
	}

	public void rename(RemoteFile f, String newname) throws Exception {
		// MOVE keeps the item in its parent folder: the Destination is the parent path plus
		// newname. Overwrite F asks the server to refuse rather than replace an existing target.
		DavMethod m = new DavMethod("MOVE", url(path(f)));
		String parent = f.getParentPath();
		m.setRequestHeader("Destination", url((parent == null ? "/" : (parent.endsWith("/") ? parent : parent + "/")) + newname));
		m.setRequestHeader("Overwrite", "F");
		try {
			check(execute(m), m);
		} finally {
			m.releaseConnection();
		}
	}

	public void delete(RemoteFile f) throws Exception {
		DeleteMethod m = new DeleteMethod(url(path(f)));
		try {
			check(execute(m), m);
		} finally {
			m.releaseConnection();
		}
	}

	/**
	 * Copies the body in 8192-byte chunks and reports the running total after each chunk; no total
	 * is known here. A null body stream writes nothing, and out is left open for the caller.
	 */
	public void get(OutputStream out, RemoteFile f) throws Exception {
		GetMethod m = new GetMethod(url(path(f)));
		try {
			check(execute(m), m);
			InputStream in = m.getResponseBodyAsStream();
			byte[] b = new byte[8192];
			long total = 0;
			int k;
			while (in != null && (k = in.read(b)) != -1) {
				out.write(b, 0, k);
				total += k;
				if (listener != null)
					listener.bytesTransferred(total);
			}
		} finally {
			m.releaseConnection();
		}
	}

	public byte[] get(RemoteFile f) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(out, f);
		return out.toByteArray();
	}

	public void get(String newfile, RemoteFile f) throws Exception {
		try (OutputStream out = new FileOutputStream(newfile)) {
			get(out, f);
		}
	}

	public void mkdir(RemoteFile parent, String dir) throws Exception {
		String p = path(parent);
		// The new collection's URL ends in "/". For example, parent "/docs" and dir "img" give
		// "/docs/img/".
		DavMethod m = new DavMethod("MKCOL", url((p.endsWith("/") ? p : p + "/") + dir + "/"));
		try {
			check(execute(m), m);
		} finally {
			m.releaseConnection();
		}
	}

	/** Lists a collection with PROPFIND (depth 1). */
	public RemoteFile[] dir(final RemoteFile dir) throws Exception {
		// The folder path gets a trailing slash, so child paths can be built as p + name.
		String p = path(dir);
		if (!p.endsWith("/"))
			p = p + "/";
		DavMethod m = new DavMethod("PROPFIND", url(p));
		// Depth 1 returns the folder itself and its direct children, not deeper levels.
		m.setRequestHeader("Depth", "1");
		// The request asks only for the resource type and the content length, which is all the
		// listing uses.
		m.setRequestEntity(new StringRequestEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/></D:prop></D:propfind>",
				"text/xml", "UTF-8"));
		Vector<RemoteFile> v = new Vector<RemoteFile>();
		try {
			int status = execute(m);
			// 207 Multi-Status is the usual reply; 200 is accepted as well.
			if (status != 207 && status != 200)
				throw new IOException("Server Error: \"" + status + "\" " + m.getStatusText());
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// External entities, external DTD loading and XInclude are turned off, so parsing
			// reads only the response body.
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			Document doc = f.newDocumentBuilder().parse(m.getResponseBodyAsStream());
			NodeList responses = doc.getElementsByTagNameNS("DAV:", "response");
			// The decoded path of the folder asked for, used to spot the folder's own entry. "+"
			// is escaped to %2B first, so URLDecoder keeps a literal plus instead of turning it
			// into a space.
			String listed = URLDecoder.decode(new URI(url(p)).getPath().replace("+", "%2B"), "UTF-8");
			for (int i = 0; i < responses.getLength(); i++) {
				Element r = (Element) responses.item(i);
				NodeList hrefs = r.getElementsByTagNameNS("DAV:", "href");
				if (hrefs.getLength() == 0)
					continue;
				String href = hrefs.item(0).getTextContent().trim();
				// Absolute hrefs are cut to their raw path; relative ones are used as they are.
				// Both are then decoded the same way as listed.
				String hp = href.indexOf("://") > 0 ? new URI(href).getRawPath() : href;
				hp = URLDecoder.decode(hp.replace("+", "%2B"), "UTF-8");
				// Skips the folder's own entry, whether its href has a trailing slash or not.
				if (hp.equals(listed) || (hp + "/").equals(listed))
					continue;
				boolean collection = r.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
				long length = -1;
				NodeList len = r.getElementsByTagNameNS("DAV:", "getcontentlength");
				if (len.getLength() > 0) {
					try {
						// A missing or non-numeric length stays -1, which RemoteFile reads as
						// unknown.
						length = Long.parseLong(len.item(0).getTextContent().trim());
					} catch (NumberFormatException e) {
					}
				}
				// The last path segment becomes the name under p, and collections get a trailing
				// slash. For example, href "/docs/img/" in "/docs/" gives "/docs/img/".
				String name = hp.endsWith("/") ? hp.substring(0, hp.length() - 1) : hp;
				name = name.substring(name.lastIndexOf('/') + 1);
				v.add(new WebDavRemoteFile(p + name + (collection ? "/" : ""), collection, length));
			}
		} finally {
			m.releaseConnection();
		}
		RemoteFile[] array = v.toArray(new RemoteFile[v.size()]);
		// Folders come first, then names in ascending natural order.
		Arrays.sort(array, new RemoteFile.RemoteFileComparator(false));
		return array;
	}

	/**
	 * Lists the parent folder and compares names exactly; any failure, such as a network error,
	 * counts as absent.
	 */
	public boolean exists(RemoteFile parent, String file) {
		try {
			RemoteFile[] list = dir(parent);
			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i].getName().equals(file))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean exists(RemoteFile file) {
		try {
			DavMethod m = new DavMethod("PROPFIND", url(path(file)));
			// Depth 0 asks about the item alone. Any exception, or a status other than 207 or 200,
			// counts as absent.
			m.setRequestHeader("Depth", "0");
			try {
				int status = execute(m);
				return status == 207 || status == 200;
			} finally {
				m.releaseConnection();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean canWrite(RemoteFile file) {
		return connected;
	}

	/** Checks that the server answers for the folder, and changes to it. */
	public void connect(RemoteFile rf) throws Exception {
		// Fails through dir if the folder cannot be listed, in which case connected stays false.
		if (rf != null)
			chdir(rf);
		dir(null);
		connected = true;
	}

	public void quit() throws Exception {
		// No connection is held between requests, so quitting only clears the flag.
		connected = false;
	}

	public void put(byte[] data, RemoteFile f) throws Exception {
		put(data, f, false);
	}

	public void put(byte[] data, RemoteFile f, boolean quiet) throws Exception {
		PutMethod m = new PutMethod(url(path(f)));
		m.setRequestEntity(new ByteArrayRequestEntity(data));
		try {
			check(execute(m), m);
			// The body is sent in one piece, so progress is reported once as complete unless quiet
			// is set.
			if (!quiet && listener != null)
				listener.bytesTransferred(data.length, data.length);
		} finally {
			m.releaseConnection();
		}
	}

	public void put(String filepath, RemoteFile f) throws Exception {
		put(filepath, f, true);
	}

	public void put(String filepath, RemoteFile f, boolean overwrite) throws Exception {
		// This check costs an extra PROPFIND. The two-argument put passes true and overwrites.
		if (!overwrite && !ignoreExisting && exists(f))
			throw new IOException("The file \"" + f.getPath() + "\" exists already.");
		File file = new File(filepath);
		try (InputStream in = new FileInputStream(file)) {
			// The whole file is read into a byte array before the PUT.
			put(MiscIO.readInputStream(in, null, file.length()), f, false);
		}
	}

	public void abort() {
		// Copied to a local so the null check and the call use the same method even if another
		// request starts meanwhile.
		HttpMethod m = currentMethod;
		if (m != null)
			m.abort();
	}

	public void addRemoteListener(RemoteListener rl) {
		// Only one listener is kept; adding another replaces it.
		listener = rl;
	}

	public void removeRemoteListener(RemoteListener rl) {
		// Removing a listener other than the current one does nothing.
		if (listener == rl)
			listener = null;
	}

	public void ignoreExistingFileCheck(boolean yes) {
		ignoreExisting = yes;
	}

	public boolean isIgnoringExistingFileCheck() {
		return ignoreExisting;
	}

	public JFrame getFrame() {
		return frame;
	}
}
