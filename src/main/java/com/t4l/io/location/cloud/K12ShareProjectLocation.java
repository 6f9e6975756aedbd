/*
 * Represents one project on a K12Share connection as a directory-like location whose name,
 * extension and default flag come either from a fetched Project or, before the project exists
 * online, from explicit values stored on the location. createOnline, reached from mkdir or
 * createOutputStream, asks the connection to create the project from those pending values, keeps
 * the returned Project and clears the explicit fields so later getters read from the project.
 * Writing goes through a child K12ShareProjectFileLocation named after the project itself.
 * Thumbnails pick an icon from the project's extension and draw an overlay on default projects.
 */
package com.t4l.io.location.cloud;

import com.obberex.image.Thumbnail;
import com.obberex.swing.BasicCancellable;
import com.obberex.swing.Cancellable;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.online.Project;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**I represent a project in a K12Share connection*/
public class K12ShareProjectLocation extends K12ShareLocation {
	final private K12ShareLocation parent;
	/**
	 * Wraps a project already known to the connection; exists() is true whenever directoryEntry is
	 * non-null.
	 */
	public K12ShareProjectLocation(K12ShareLocation parent, Project directoryEntry) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = directoryEntry;
	}
	/**
	 * Describes a project not yet created; the name is kept in explicitName and later sent to the
	 * connection by createOnline.
	 */
	public K12ShareProjectLocation(K12ShareLocation parent, String name) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = null;
		explicitName = name;
	}
	private static final BufferedImage htmlIcon =
			ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12shareHTML.png"));
	private static final BufferedImage swfIcon =
			ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12shareSWF.png"));
	private static final BufferedImage pdfIcon =
			ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12sharePDF.png"));
	private static final BufferedImage movIcon =
			ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12shareMOV.png"));
	private static final BufferedImage defaultProjectOverlay =
		ImageUtilities.createBufferedImage(Tech4Learning.class.getResource("swing/library/resources/iconMediaServer18.png"));
	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return true;
	}
	@Override
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		// HTML is the fallback when there is no project, no extension or an extension ending in
		// none of the three suffixes. The project's own extension is read, not getExtension(), so
		// a location not yet created always shows the HTML icon.
		BufferedImage icon = htmlIcon;
		if(project!=null && project.getExtension()!=null) {
			if(project.getExtension().endsWith(".swf")) icon = swfIcon;
			else if(project.getExtension().endsWith(".pdf")) icon = pdfIcon;
			else if(project.getExtension().endsWith(".mov")) icon = movIcon;
		}
		BufferedImage scaled = Thumbnail.scale(icon, size);
		// The default-project marker is painted onto the scaled copy at offset 2,2 with an 18x18
		// size, whatever the thumbnail size.
		if(project!=null && project.isDefault()) {
			Graphics2D g = (Graphics2D)scaled.getGraphics();
			g.drawImage(defaultProjectOverlay, 2, 2, 18, 18, null);
			g.dispose();
		}
		return scaled;
	}
	
	@Override
	public InputStream createInputStream() throws IOException { return null; }
	@Override
	public OutputStream createOutputStream() throws IOException {
		// the project must exist online before a file can be written into it
		createOnline();
		// createOnline cleared explicitName, so getName() now returns the project title and the
		// file inside the project takes that title as its name.
		return getChild(getName()).createOutputStream();
	}
	@Override
	public void delete() {
	}
	@Override
	public boolean exists() {
		// Existence means holding a Project object, which is set by the first constructor or by
		// createOnline.
		return project!=null;
	}
	@Override
	public IOLocation getChild(String name) throws IOException {
		return new K12ShareProjectFileLocation(this, name);
	}
	@Override
	public long getModificationDate() {
		return 0;
	}
	private String explicitName = null;
	public String getName() {
		// The explicit name wins over the project title; a location with neither has a null name.
		if(explicitName!=null) return explicitName;
		else if(exists()) return project.getTitle();
		else return null;
	}
	public IOLocation getParent() { return parent; }
	public String getPath() {
		// Uses getName(), so a location built from a name alone also has a path.
		return getParentPath() + getName();
	}
	public URL getURL() {
		if(project==null) return null;
		try {
			String url = project.getPublicURL();
			// A trailing slash is appended so the URL names the project as a directory, e.g.
			// ".../p" becomes ".../p/".
			if(!url.endsWith("/")) url += "/";
			return new URL(url);
		} catch(MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	@Override
	public boolean isAlias() {
		return false;
	}
	@Override
	public boolean isDirectory() {
		return true;
	}
	@Override
	public boolean isNavigable() {
		return false;
	}
	@Override
	public boolean isHidden() { return false; }
	@Override
	public boolean isSearchable() { return false; }
	@Override
	public long length() { return 0; }
	@Override
	public void mkdir() throws IOException {
		if(exists()) return;
		createOnline();
	}
	public void createOnline() throws IOException {
		if(exists()) return;
		// Sends the pending name, the extension (explicit, else "share.html") and the default flag
		// (explicit, else false) to the connection.
		Project newProject = getConnection().createProject(
				explicitName,
				this.getExtension(),
				isDefault());
		// Clearing the explicit values makes getName, isDefault and getExtension fall through to
		// the new project from now on.
		this.project = newProject;
		explicitName = null;
		explicitIsDefault = null;
		explicitExtension = null;
	}
	@Override
	public IOLocation setName(String s) throws IOException {
		throw new IOException("Cannot setName on K12ShareProjectLocation: Operation not supported");
	}
	/** Does nothing, since we are already a leaf */
	@Override
	protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {}
	
	private Project project;
	public Project getProject() {
		return this.project;
	}
	/**
	 * Boxed so null can mean "not set", letting isDefault fall back to the project or to
	 * DEFAULT_IS_DEFAULT.
	 */
	private Boolean explicitIsDefault;
	public void setDefault(boolean b) {
		this.explicitIsDefault = b;
	}
	public boolean isDefault() {
		if(explicitIsDefault!=null) return explicitIsDefault;
		else if(exists()) return project.isDefault();
		else return DEFAULT_IS_DEFAULT;
	}
	public void setExtension(String s) {
		this.explicitExtension = s;
	}
	private String explicitExtension = null;
	private static final String DEFAULT_EXTENSION = "share.html";
	private static final boolean DEFAULT_IS_DEFAULT = false;
	/**
	 * Same precedence as getName: explicit value, then the project's value, then "share.html" for
	 * a project not yet created.
	 */
	public String getExtension() {
		if(explicitExtension!=null) return explicitExtension;
		else if(exists()) return project.getExtension();
		else return DEFAULT_EXTENSION;
	}
}
