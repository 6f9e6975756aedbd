package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A library entry for a file or folder. A folder lists its files that the library supports and
 * its subfolders (and any child entries added to it).
 */
public class FileLibraryObject implements ResourceObject {
	protected final LibraryPanel library;
	protected final File file;
	protected String name;
	protected String libraryKey;
	protected ResourceObject parent;
	/**
	 * -1 until setWeight() is called.
	 */
	protected int weight = -1;
	protected final List<ResourceObject> childResources = new ArrayList<ResourceObject>();

	/** @param libraryKey the key of this entry in the library (such as LibraryPanel.KEY_PHOTOS). */
	public FileLibraryObject(LibraryPanel library, File file, String libraryKey) {
		this(library, file, null, null, libraryKey);
	}

	/**
	 * @param name the name shown, or null for the name of the key or file.
	 * @param parent the entry this one is listed in, or null.
	 */
	public FileLibraryObject(LibraryPanel library, File file, String name, ResourceObject parent, String libraryKey) {
		this.library = library;
		this.file = file;
		this.name = name;
		this.parent = parent;
		this.libraryKey = libraryKey;
	}

	public File getFile() {
		return file;
	}

	public String getLibraryKey() {
		return libraryKey;
	}

	public String getName() {
		if (name != null) return name;
		// Only a top-level entry takes the localized name of its library key. Children fall back
		// to the file name.
		if (parent == null && libraryKey != null) {
			String s = Strings.Get(libraryKey);
			if (s != null) return s;
		}
		return file.getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getObject() {
		return file;
	}

	public ResourceLabel getResourceLabel() {
		return new FileLibraryFileLabel(this);
	}

	public ResourceObject getParentObject() {
		return parent;
	}

	public void setParent(ResourceObject parent) {
		this.parent = parent;
	}

	/** Adds an entry listed among this folder's files. */
	public void addChildResource(ResourceObject child) {
		// Duplicates are dropped, as judged by equals().
		if (!childResources.contains(child)) childResources.add(child);
	}

	public boolean isResourceContainer() {
		return file.isDirectory();
	}

	public boolean isMissing() {
		return !file.exists();
	}

	boolean accepts(File f) {
		// Hidden files and dot files are never listed. Folders are always listed, whatever the
		// library supports.
		if (f.isHidden() || f.getName().startsWith(".")) return false;
		if (f.isDirectory()) return true;
		String n = f.getName();
		int i = n.lastIndexOf('.');
		// A name without a dot has an empty suffix.
		String suffix = i < 0 ? "" : n.substring(i + 1).toLowerCase(Locale.ENGLISH);
		if (library != null) {
			if (!library.isFileSuffixSupported(suffix)) return false;
			FilenameFilter filter = library.getSupportedFilenameFilter();
			// The filter sees the name in lower case.
			if (filter != null && !filter.accept(f.getParentFile(), n.toLowerCase())) return false;
		}
		return true;
	}

	File[] listFiles() {
		File[] files = file.listFiles();
		// listFiles() gives null for a file or an unreadable folder; this is treated as an empty
		// folder.
		if (files == null) return new File[0];
		List<File> v = new ArrayList<File>();
		for (File f : files) {
			if (accepts(f)) v.add(f);
		}
		return v.toArray(new File[0]);
	}

	public int getChildCount() {
		// -1 marks an entry that is not a folder. A folder counts its accepted files plus its
		// added child entries.
		if (!isResourceContainer()) return -1;
		return listFiles().length + childResources.size();
	}

	/**
	 * With a list model the children are added to it, as the other library folders do, and null
	 * is returned; without one they are returned.
	 */
	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable) {
		if (!isResourceContainer()) return null;
		// Added child entries come first, then the folder's files. Cancelling keeps the children
		// gathered so far.
		List<ResourceObject> v = new ArrayList<ResourceObject>(childResources);
		for (File f : listFiles()) {
			if (cancellable != null && cancellable.isCancelled()) break;
			v.add(new FileLibraryObject(library, f, null, this, libraryKey));
		}
		if (listModel == null) return v.toArray(new ResourceObject[0]);
		for (ResourceObject child : v) {
			// Cancelling while adding to the list model also returns null, like a completed run.
			if (cancellable != null && cancellable.isCancelled()) return null;
			library.addToList(listModel, child, null, cancellable);
		}
		return null;
	}

	public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive,
			boolean exactMatchesOnly, Cancellable cancellable) {
		List<ResourceObject> v = new ArrayList<ResourceObject>();
		search(this, query.toLowerCase(), recursive, exactMatchesOnly, cancellable, v);
		return v.toArray(new ResourceObject[0]);
	}

	void search(FileLibraryObject dir, String query, boolean recursive, boolean exact, Cancellable cancellable,
			List<ResourceObject> dest) {
		for (File f : dir.listFiles()) {
			if (cancellable != null && cancellable.isCancelled()) return;
			FileLibraryObject child = new FileLibraryObject(library, f, null, dir, libraryKey);
			String n = f.getName().toLowerCase();
			int dot = n.lastIndexOf('.');
			// dot > 0, so a name like ".x" is compared whole.
			String base = dot > 0 ? n.substring(0, dot) : n;
			// Folders never match themselves, but with recursive set they are searched. An exact
			// match compares either the name without its extension or the full name.
			if (!f.isDirectory() && (exact ? base.equals(query) || n.equals(query) : n.contains(query))) dest.add(child);
			if (recursive && f.isDirectory()) search(child, query, recursive, exact, cancellable, dest);
		}
	}

	public Comparator getSortOrderForChildren() {
		return new LibraryFileLabelComparator();
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public boolean equals(Object obj) {
		// Entries are equal when their files are equal, whatever their names, parents or keys.
		return obj instanceof FileLibraryObject && ((FileLibraryObject) obj).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
