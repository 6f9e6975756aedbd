package com.obberex.swing.io;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.Cancellable;
import com.t4l.util.WatchableVector;

/**
 * A file-like location (a local file, a folder on an FTP server, a cloud project ...) that the
 * location browser shows and reads from or writes to.
 */
public interface IOLocation {
	public boolean canRead();

	public boolean canWrite();

	public InputStream createInputStream() throws IOException;

	public OutputStream createOutputStream() throws IOException;

	public void delete() throws IOException;

	public boolean exists();

	/** A child of this directory by name (a path with '/' goes down several levels). */
	public IOLocation getChild(String name) throws IOException;

	/** Lists the children; blocks until the listing is done or cancelled. */
	public IOLocation[] getChildren(BasicCancellable cancellable);

	/** Adds the children to dest, as they are found. */
	public void listChildren(WatchableVector dest, BasicCancellable cancellable);

	/**
	 * FileLocation answers File.lastModified: milliseconds since the epoch, 0 when unknown.
	 */
	public long getModificationDate();

	public String getName();

	/**
	 * null at the root; getTreePath stops at the first null parent.
	 */
	public IOLocation getParent();

	/**
	 * The parent's path, or null when there is no parent.
	 */
	public String getParentPath();

	public String getPath();

	/**
	 * null when the location has no URL form.
	 */
	public URL getURL();

	/** The group (connection, account) this location belongs to, or null. */
	public IOLocationGroup getGroup();

	/**
	 * May be null, as for a directory without thumbnail support. GraphicCache keeps that null and
	 * does not ask again.
	 */
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable);

	/** A small icon for lists and menus. */
	public Icon getIcon(Cancellable cancellable);

	/** 1 when a child of that name is there, -1 when none is. */
	public int contains(String name);

	/** The path from the root down to this location: locations, or their names when stringsOnly. */
	public TreePath getTreePath(boolean stringsOnly);

	/**
	 * Whether this location refers to another one, as a link does.
	 */
	public boolean isAlias();

	public boolean isDirectory();

	public boolean isHidden();

	/** Whether the browser may open this location as a folder. */
	public boolean isNavigable();

	public boolean isSearchable();

	public long length();

	public void mkdir() throws IOException;

	/** Renames this location; returns the location under its new name. */
	public IOLocation setName(String s) throws IOException;

	/**
	 * Listeners hear when the location changes, for example after delete or mkdir in FileLocation.
	 */
	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);

	/** Forgets cached children, so the next listing asks again. */
	public void flush();
}
