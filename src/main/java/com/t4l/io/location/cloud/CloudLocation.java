/*
 * Represents one node of a remote category and file tree reached by HTTP POST to an xml.php
 * endpoint, where each operation sends a "q" action plus parameters and reads an XML reply. Every
 * request follows the same sequence: getHttpClient and makeMethod build the call from the shared
 * info settings, checkStatus vets the HTTP code, logReply drains the body into lastReply, and
 * getLastReply hands it to DomUtils for error checks and parsing. Child locations are built from
 * parsed Categories and Files elements and keep a parent link, which getPath walks upward. Each
 * request's connection is released in a finally block, except for a successful download, whose
 * method passes to the returned stream.
 */
package com.t4l.io.location.cloud;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.DomUtils;
import com.t4l.io.location.IOLocationListener;
import com.t4l.io.location.WrappedInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudLocation extends AbstractLocation {
	/**
	 * Package-private and not set by the constructor; getHttpClient and makeMethod both
	 * dereference it, so it must be assigned before any network operation.
	 */
	CloudLocationInfo info;
	private final CloudLocation parent;
	private final String type;
	private String name;
	private final String id;
	private String title;
	private final long lastModified;
	private final String desc;
	private final String previewUrl;
	private final long length;
	/**
	 * True for entries from the Files list or from create, and false for categories, which makes
	 * isDirectory return true.
	 */
	boolean isFile;
	URLCodec urlCodec= new URLCodec();
	
	public CloudLocation(String id, CloudLocation parent, String type, String title, long lastModified, long length, String desc, String previewUrl, boolean isFile) {
		this.id= id;
		this.parent= parent;
		this.type = type;
		this.title= title;
		// name starts equal to title; getPath, mkdir and the error messages use name, while
		// loadfile sends title.
		this.name= title;
		this.lastModified= lastModified;
		this.length= length;
		this.desc= desc;
		this.previewUrl= previewUrl;
		this.isFile= isFile;
	}
	
	public String getPath() {
		
		// recurse over parents
		String path= name;
		CloudLocation loc= this;
		while(loc.parent!=null) {
			path= loc.parent.name + "/" + path;
			loc= loc.parent;
		}
		return "t4l://" + path;
	}
	
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}
	
	@Override
	public boolean canRead() {
		return true;
	}
	
	@Override
	public boolean canWrite() {
		return true;
	}
	
	@Override
	public void mkdir() throws IOException {
		// Stays -1 if the failure comes before the server answers, and that value then appears in
		// the thrown message.
		int status= -1;
		PostMethod method= null;
		try {
			HttpClient httpClient= getHttpClient();
			method= makeMethod("createcategory");
			method.addParameter("name", name);
			// Sends this location's name with the parent's id, so the category is created under
			// the parent; getParent must return a CloudLocation or the cast fails.
			method.addParameter("parentId", ((CloudLocation)getParent()).getId());
			status= httpClient.executeMethod(method);
			
			logReply(method.getResponseBodyAsStream());
			if(checkStatus(status)) {
				String response= getLastReply();
				if(response!=null && response.length()>0) {
					Document xml= DomUtils.parseXML(response);
					String err= DomUtils.getError(xml);
					if(err!=null) {
						throw new IOException("Server Error: " + err);
					}
				}
			}
			
		} catch(Exception e) {
			// Any failure, including the server-error IOException raised above, is replaced by
			// this IOException, which carries only the status and the name.
			throw new IOException("Server Error: " + status + " Could not create directory: \"" + name + "\"");
			
		} finally {
			if(method!=null) method.releaseConnection();
		}
	}
	
	@Override
	public IOLocation getChild(String name) {
		HttpClient httpClient= getHttpClient();
		HttpMethod method= null;
		int status= -1;
		try {
			// Posts "create" with the requested title, and on success turns the first File element
			// of the reply into a new file child of this location with zero date and length.
			method= makeMethod("create");
			((PostMethod)method).addParameter("title", name);
			status= httpClient.executeMethod(method);
			
			logReply(method.getResponseBodyAsStream());
			String response= getLastReply();
			if(checkStatus(status) && response!=null && response.length()>0) {
				Document xml= DomUtils.parseXML(response);
				String err= DomUtils.getError(xml);
				if(err!=null)
					throw new IOException("Unable to create file " + name + ": " + err);
				NodeList n= xml.getElementsByTagName("File");
				// If the reply holds no File element, item(0) is null and the exception it causes
				// lands in the catch below, so the method returns null.
				if(n.item(0).getNodeType()==Node.ELEMENT_NODE) {
					Element elem= (Element)n.item(0);
					String id= DomUtils.getElementValueByTagName(elem, "id");
					String title= DomUtils.getElementValueByTagName(elem, "title");
					String type= DomUtils.getElementValueByTagName(elem, "type");
					return new CloudLocation(id, this, type, title, 0, 0, null, null, true);
				}
				else throw new IOException("Unable to create file " + name + ": " + err);

			}
		} catch(Exception e) {
			// Errors are printed rather than thrown, so callers get null for any failure.
			e.printStackTrace();
		} finally {
			if(method!=null) method.releaseConnection();
		}


		return null;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		HttpClient httpClient= getHttpClient();
		HttpMethod method= null;
		int status= -1;

		try {
			// The download is keyed by id and also sends this location's type and title.
			method= makeMethod("loadfile");
			((PostMethod)method).addParameter("fileId", id);
			((PostMethod)method).addParameter("type", type);
			((PostMethod)method).addParameter("name", title);
			status= httpClient.executeMethod(method);
			if(checkStatus(status)) {
				WrappedInputStream stream= new WrappedInputStream(method, method.getResponseBodyAsStream());
				method= null;
				return stream;
			}
			else {
				logReply(method.getResponseBodyAsStream());
				method.releaseConnection();
			}

		} catch(URISyntaxException e) {
			e.printStackTrace();
		}
		finally {
			// On the successful return above method is cleared first, so the connection handed to
			// the stream stays open.
			if(method!=null) {
				method.releaseConnection();
			}	
		}
		// Reached only when no stream was returned; after a URISyntaxException the status is still
		// -1, so checkStatus throws an IllegalArgumentException saying it could not connect.
		if(!checkStatus(status)) {
			throw new IllegalArgumentException("Server Error: " + status + " FileID: \"" +  id + "\"");
		}
		else {
			return null;
		}
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return null;
	}

	@Override
	public void delete() throws IOException {
		HttpClient httpClient= getHttpClient();
		HttpMethod method= null;
		int status= -1;
		try {
			method= makeMethod("deleteproject");
			((PostMethod)method).addParameter("fileId", id);
			((PostMethod)method).addParameter("type", type);
			status= httpClient.executeMethod(method);

			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			String response= getLastReply();

			// A success status with an empty reply counts as a successful delete.
			if(checkStatus(status) && response!=null && response.length()>0) {
				Document xml= DomUtils.parseXML(response);
				String err= DomUtils.getError(xml);
				if(err!=null) {
					throw new IOException("Unable to delete file " + name + ": " + err);
				}
			}	

		} catch(Exception e) {
			// As in mkdir, every failure ends in this one IOException, built from the status and
			// the name.
			throw new IOException("Server Error: " + status + " Could not create directory: \"" + name + "\"");

		} finally {
			if(method!=null) method.releaseConnection();
		}
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public long getModificationDate() {
		return lastModified;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IOLocation getParent() {
		return parent;
	}

	@Override
	public boolean isAlias() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return !isFile;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	// the BasicCancellable should be frequently polled, so thread can exit if cancelled
	protected void listChildren2(WatchableVector dest, BasicCancellable cancellable) {
		HttpClient httpClient= getHttpClient();
		HttpMethod method= null;
		int status= -1;

		try {
			// Lists the contents of category id, or sends no catId when id is null; categories
			// become directory children and files become file children.
			method= makeMethod("listprojects");
			if(id!=null) {
				((PostMethod)method).addParameter("catId", id);
			}

			status= httpClient.executeMethod(method);
			// Cancellation is checked after the request, after parsing and after each added child;
			// returning early skips the rest, and finally still releases the connection.
			if(cancellable.isCancelled()) return;

			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			String response= getLastReply();

			if(checkStatus(status) && response!=null && response.length()>0) {
				Document xml= DomUtils.parseXML(response);
				String err= DomUtils.getError(xml);
				if(cancellable.isCancelled()) return;
				if(err!=null) {
					throw new IOException("Unable to list files " + name + ": " + err);
				}

				String id;
				String type;
				String name;
				String desc;

				// get Categories node
				NodeList catlist= xml.getElementsByTagName("Categories");
				// Each element child of each Categories node becomes a directory with zero date
				// and length and no preview URL.
				int l= catlist.getLength();
				for(int i= 0; i<l; i++) {
					Node n= catlist.item(i);
					if(n.hasChildNodes()) {
						NodeList cats= n.getChildNodes();
						int cl= cats.getLength();
						for(int j= 0; j<cl; j++) {
							Node cat= cats.item(j);
							if(cat.getNodeType()==Node.ELEMENT_NODE) {
								Element elem= (Element)cat;
								id= DomUtils.getElementValueByTagName(elem, "id");
								DomUtils.getElementValueByTagName(elem, "parentId");
								type= DomUtils.getElementValueByTagName(elem, "type");
								name= DomUtils.getElementValueByTagName(elem, "name");
								desc= DomUtils.getElementValueByTagName(elem, "desc");
								dest.add(new CloudLocation(id, this, type, name, 0, 0, desc, null, false));
								if(cancellable.isCancelled()) return;
							}		            	
						}
					}
				}

				// get Files node
				NodeList filelist= xml.getElementsByTagName("Files");
				l= filelist.getLength();
				for(int i= 0; i<l; i++) {
					Node n= filelist.item(i);
					if(n.hasChildNodes()) {
						NodeList cats= n.getChildNodes();
						int cl= cats.getLength();
						for(int j= 0; j<cl; j++) {
							Node cat= cats.item(j);
							if(cat.getNodeType()==Node.ELEMENT_NODE) {
								Element elem= (Element)cat;
								id= DomUtils.getElementValueByTagName(elem, "id");
								String title= DomUtils.getElementValueByTagName(elem, "title");
								desc= DomUtils.getElementValueByTagName(elem, "desc");
								String previewUrl= DomUtils.getElementValueByTagName(elem, "previewUrl");
								String dateLastModified= DomUtils.getElementValueByTagName(elem, "dateLastModified");
								String size= DomUtils.getElementValueByTagName(elem, "size");
								// A non-numeric date or size throws NumberFormatException, which
								// the outer catch prints; children already added stay in dest and
								// the rest are not read.
								long d= Long.parseLong(dateLastModified);
								long s= Long.parseLong(size);
								// File entries take this location's type, not a type read from the
								// element.
								dest.add(new CloudLocation(id, this, this.type, title, d, s, desc, previewUrl, true));
								if(cancellable.isCancelled()) return;
							}		            	
						}
					}
				}

				return;
			}
		} catch(Exception e) {
			// Failures are printed, and the listing ends with whatever was added so far.
			e.printStackTrace();
		} finally {
			if(method!=null) {
				method.releaseConnection();	
			}
		}
	}

	@Override
	public IOLocation setName(String s) throws IOException {
		HttpClient httpClient= getHttpClient();
		HttpMethod method= null;
		int status= -1;

		try {
			// The request sends this location's id as fileId.
			method= makeMethod("updateprojectinfo");
			((PostMethod)method).addParameter("fileId", id);
			((PostMethod)method).addParameter("type", type);
			((PostMethod)method).addParameter("title", s);

			status= httpClient.executeMethod(method);

			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			String response= getLastReply();

			if(checkStatus(status) && response!=null && response.length()>0) {
				Document xml= DomUtils.parseXML(response);
				String err= DomUtils.getError(xml);
				if(err!=null) {
					throw new IOException("Unable to rename file " + name + ": " + err);
				}
			}


		} catch(Exception e) {
			// Any failure, a server error included, becomes this IOException.
			throw new IOException("Server Error: " + status + " Could not rename: \"" + name + "\"");

		} finally {
			if(method!=null) {
				method.releaseConnection();	
			}
		}
		// This location is left unchanged; the caller gets a new CloudLocation with the same id,
		// parent and other fields and the new title as its name.
		return new CloudLocation(id, parent, type, s, lastModified, length, desc, previewUrl, isFile);
	}
	
	public String getId() {
		return id;
	}
	
	private HttpClient getHttpClient() {
		// A new client is made for each request, with its socket timeout taken from info.
		HttpClient http= new HttpClient();
		
		http.getParams().setSoTimeout(info.getTimeout());
		return http;
	}
	
	private PostMethod makeMethod(String action) throws URISyntaxException {
		// The URI uses info's scheme, host and port with path /xml.php and no query, so the action
		// travels as the POST parameter "q".
		URI uri= new URI(info.getScheme(),null,info.getHost(),info.getPort(),"/xml.php",null,null);
		PostMethod method= new PostMethod(uri.toString());
		method.addParameter("q", action);
		return method;

	}
	
	boolean checkStatus(int status) {
		// Never returns false: 200 to 299 and 301 pass, 401 and 405 get their own messages, and
		// anything else, such as 404 or the initial -1, throws IllegalArgumentException with
		// "Could not connect".
		if((status>=200 && status<300) || status==301) return true;
		else if(status==401) throw new IllegalArgumentException("Server Error: \"" + status + "\" Authorization Required.");
		else if(status==405) throw new IllegalArgumentException("Server Error: \"" + status + "\" Method Not Allowed.");
		else throw new IllegalArgumentException("Server Error: \"" + status + "\" Could not connect.");
	}
	
	/**
	 * Holds a single listener; adding replaces the previous one, and removing clears it only when
	 * given the same instance.
	 */
	IOLocationListener ioListener= null;
	public void addRemoteListener(IOLocationListener ioListener) {
		this.ioListener= ioListener;
	}
	
	public void removeRemoteListener(IOLocationListener ioListener) {
		if(ioListener==this.ioListener) this.ioListener= null;
	}

	public void logCommand(String cmd) {
		if(ioListener!=null) {
			ioListener.logCommand(cmd);
		}	
	}

	String lastReply= "";
	public void logReply(InputStream reply) {
		// Cleared on each call, so getLastReply returns only the body of the most recent request;
		// a null stream leaves it empty.
		lastReply= "";
		if(reply==null) return;
		try {

			BufferedReader in= new BufferedReader(new InputStreamReader(reply));
			StringBuffer buffer= new StringBuffer();
			String line= "";
			// readLine drops line breaks and lines are joined with nothing between them, so a body
			// "a\nb" is stored as "ab".
			while ((line= in.readLine()) != null) {
				buffer.append(line);
			}

			lastReply= buffer.toString();
			_logReply(lastReply);
		} catch(Exception e) {
			// On a read error lastReply stays empty, because it is assigned only after the whole
			// body has been read.
			ErrorManager.println(e);
		}	
	}

	public void _logReply(String reply) {
		if(ioListener!= null) {
			ioListener.logReply(reply);
		}
	}
	
	private String getLastReply() {
		return lastReply;
	}

	@Override
	public URL getURL() {
		return null;
	}
}
