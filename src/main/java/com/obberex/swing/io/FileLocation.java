/*
 * Answers each IOLocation query straight from a java.io.File; AbstractLocation calls listChildren2
 * and supplies tree paths and listeners. Children, parents and renamed locations all come from
 * create, so a subclass keeps its own type. delete and mkdir fire change listeners when they
 * succeed, but setName does not fire them. Equality and hashing use the absolute path.
 */
package com.obberex.swing.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.Cancellable;
import com.t4l.util.WatchableVector;

/** A location on the local file system. */
public class FileLocation extends AbstractLocation {
	protected final File file;

	public FileLocation(File file) {
		if (file == null)
			throw new NullPointerException();
		this.file = file;
	}

	/** Creates the location of another file (a child or the parent); subclasses return their own type. */
	public FileLocation create(File file) {
		return new FileLocation(file);
	}

	public File getFile() {
		return file;
	}

	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	protected void listChildren2(WatchableVector dest, BasicCancellable cancellable) {
		// listFiles returns null when the file is not a directory or cannot be read; dest then
		// gets nothing.
		File[] list = file.listFiles();
		if (list == null)
			return;
		for (int i = 0; i < list.length; i++) {
			// Checked before each child, so a cancelled listing leaves the children already added
			// in dest.
			if (cancellable != null && cancellable.isCancelled())
				return;
			dest.add(create(list[i]));
		}
	}

	public Icon getIcon(Cancellable cancellable) {
		try {
			// The system icon lookup may fail or return null; either way the look and feel's icons
			// are used.
			Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
			if (icon != null)
				return icon;
		} catch (Throwable t) {
		}
		return super.getIcon(cancellable);
	}

	public int contains(String name) {
		// Compares plain names without building a location per child; a null list, as for a plain
		// file, gives -1.
		String[] list = file.list();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].equals(name))
				return 1;
		}
		return -1;
	}

	public boolean canRead() {
		return file.canRead();
	}

	public boolean canWrite() {
		// A file that does not exist yet counts as writable when its parent directory is; a file
		// with no parent gives false.
		if (file.exists())
			return file.canWrite();
		File p = file.getParentFile();
		return p != null && p.canWrite();
	}

	public InputStream createInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream createOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public void delete() throws IOException {
		// A missing file is not an error, and listeners still fire.
		if (file.exists() && !file.delete())
			throw new IOException("The file \"" + file.getAbsolutePath() + "\" could not be deleted.");
		fireChangeListeners();
	}

	public boolean exists() {
		return file.exists();
	}

	public IOLocation getChild(String name) throws IOException {
		// The child is not checked for existence.
		return create(new File(file, name));
	}

	public long getModificationDate() {
		return file.lastModified();
	}

	public String getName() {
		// A root such as "/" has an empty name, so its path stands in for it.
		String name = file.getName();
		if (name.length() == 0)
			name = file.getPath();
		return name;
	}

	public IOLocation getParent() {
		File p = file.getParentFile();
		return p == null ? null : create(p);
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public URL getURL() {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public boolean isAlias() {
		try {
			// True whenever the canonical form differs, as for a link or a path such as /a/../b
			// (canonical /b); an I/O error gives false.
			return !file.getCanonicalFile().equals(file.getAbsoluteFile());
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isHidden() {
		return file.isHidden();
	}

	public boolean isSearchable() {
		return isDirectory();
	}

	public long length() {
		return file.length();
	}

	public void mkdir() throws IOException {
		// mkdir returns false when the folder already exists, so that case passes.
		if (!file.mkdir() && !file.isDirectory())
			throw new IOException("The folder \"" + file.getAbsolutePath() + "\" could not be created.");
		fireChangeListeners();
	}

	public IOLocation setName(String s) throws IOException {
		File dest = new File(file.getParentFile(), s);
		// Renames within the same parent directory; on failure the old location stays valid and an
		// IOException is thrown.
		if (!file.renameTo(dest))
			throw new IOException("The file \"" + file.getAbsolutePath() + "\" could not be renamed to \"" + s + "\".");
		return create(dest);
	}

	public boolean equals(Object obj) {
		// Absolute rather than canonical paths, so a relative and an absolute form of one path are
		// equal, but an alias and its target are not.
		return (obj instanceof FileLocation) && ((FileLocation) obj).file.getAbsoluteFile().equals(file.getAbsoluteFile());
	}

	public int hashCode() {
		return file.getAbsoluteFile().hashCode();
	}

	public String toString() {
		return "FileLocation[ " + file.getAbsolutePath() + " ]";
	}
}
