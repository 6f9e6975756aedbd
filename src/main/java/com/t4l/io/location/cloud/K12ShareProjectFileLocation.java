/*
 * Represents one file inside a K12Share project, known either from a ProjectFile listing or only
 * by a path under the project. Reading opens the project through the shared connection and
 * downloads the whole file into memory, while writing goes to a local temp file that is uploaded
 * when the stream is first closed. Name and dirPath are fixed at construction and together locate
 * the file for download, upload and its public URL.
 */
package com.t4l.io.location.cloud;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.t4l.io.FileManager;
import com.t4l.online.Project;
import com.t4l.online.ProjectFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class K12ShareProjectFileLocation extends K12ShareLocation {

	private final K12ShareLocation parent;
	private final Project project;
	/**
	 * Null until the file is known from a listing or from a download; createInputStream fills it
	 * in after the first download that returns bytes.
	 */
	private ProjectFile file;
	private final String dirPath;
	private final String name;
	
	public K12ShareProjectFileLocation(K12ShareProjectLocation parent, ProjectFile file) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = parent.getProject();
		this.file = file;
		this.dirPath = file.getDirPath();
		this.name = file.getName();
	}
	
	public K12ShareProjectFileLocation(K12ShareProjectLocation parent, String name) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = parent.getProject();
		this.file = null;
		
		// this K12ShareProjectFileLocation may not exist, so isolate the
		// name and the dir path by looking for the last slash
		int lastSlash = name.lastIndexOf('/');
		if( lastSlash == -1 ) {
			this.dirPath = "";
			this.name = name;
		} else {
			this.dirPath = name.substring(0, lastSlash);
			this.name = name.substring(lastSlash + 1);
		}
	}
	
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	public InputStream createInputStream() throws IOException {
		if( !exists() )
			throw new IOException("Cannot create input stream for non-existent project");
		// The project is opened first; the connection skips the call if it is already open.
		getConnection().openProject(project);
		
		ProjectFile fileToDownload = file;
		if( fileToDownload == null ) {
			// Without a listing, a ProjectFile is built from the project's id and type together
			// with this name and dirPath.
			fileToDownload = new ProjectFile(project.getId(), project.getType(),
					name, name, dirPath, "");
		}
			
		byte[] fileBytes = getConnection().downloadFile(fileToDownload);
		if( fileBytes != null && file == null ) {
			// because they just downloaded the file, it must exist now (after this)
			file = fileToDownload;
		}
		
		// If downloadFile returns null, the file is not on the server.
		if( fileBytes == null )
			throw new IOException("Cannot download file " + name);
		return new ByteArrayInputStream(fileBytes);
	}

	public OutputStream createOutputStream() throws IOException {
		final File tempFile = FileManager.createTempFile();
		OutputStream os = new FileOutputStream(tempFile) {
			boolean open = true;
			
			public void close() throws IOException {
				super.close();
				// The open flag makes the upload happen only on the first close; later closes only
				// close the file stream again.
				if( open) {
					open = false;
				
					long startTime = System.currentTimeMillis();
					getConnection().uploadFile(project, name, dirPath, tempFile);
					double time = System.currentTimeMillis() - startTime;
					// The logged rate is bytes per millisecond of upload time.
					double rate = ((double)tempFile.length())/time;
					System.out.println("K12: done: " + getName() + " " + (System.currentTimeMillis() - startTime) + " " + rate);
				}
			}
		};
		return os;
	}
	public void delete() throws IOException {
		
	}
	
	public boolean exists() {
		// True whenever a project was given, whether or not the file is on the server.
		return project != null;
	}

	public IOLocation getChild(String name) throws IOException {
		return null;
	}

	public long getModificationDate() {
		return 0;
	}
	public String getName() {
		return name;
	}

	public IOLocation getParent() {
		return parent;
	}

	public String getPath() {
		return getParentPath() + getName();
	}
	
	public URL getURL() {
		if( project == null )
			return null;
		
		try {
			// A slash is added to the public URL when missing, then dirPath and a slash when
			// dirPath is non-empty, then the name, so "P" with "img" and "a.png" gives
			// "P/img/a.png"; a malformed result is printed and null is returned.
			String url = project.getPublicURL();
			if( !url.endsWith("/"))
				url = url + "/";
			if( dirPath != null && dirPath.length() > 0 )
				url = url + dirPath + "/";
			url = url + name;
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean isAlias() {
		return false;
	}

	public boolean isDirectory() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isSearchable() {
		return false;
	}

	public long length() {
		return 0;
	}

	protected void listChildren2(WatchableVector destination,
			BasicCancellable cancellable) {

	}

	public void mkdir() throws IOException {
		
	}

	public IOLocation setName(String s) throws IOException {
		return null;
	}
}
