/*
 * Presents the recent-document list as a library folder whose children are rebuilt from
 * RecentDocumentList on every call, so the count, the listing and a search each reflect the list
 * as it is at that moment. Each child's weight is its index in that list. The returned
 * LibraryFileLabelComparator ranks by weight before name, so children appear in list order. All
 * instances compare equal and share one hash.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.doc.RecentDocumentList;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The library folder of recently opened documents, newest first.
 */
public class RecentDocumentsLibraryObject extends FileLibraryObject {
	static final int DEPTH = 20;

	public RecentDocumentsLibraryObject(LibraryPanel library) {
		// The user's home directory is passed as the backing file of this folder entry.
		super(library, new File(System.getProperty("user.home")), null, null, LibraryPanel.KEY_RECENT);
	}

	File[] getRecentFiles() {
		return RecentDocumentList.get().getRecentFiles(DEPTH, 0, false);
	}

	@Override
	public Object getObject() {
		return this;
	}

	@Override
	public boolean isResourceContainer() {
		return true;
	}

	@Override
	public boolean isMissing() {
		return false;
	}

	@Override
	public int getChildCount() {
		return getRecentFiles().length;
	}

	@Override
	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable) {
		List<ResourceObject> v = new ArrayList<ResourceObject>();
		File[] files = getRecentFiles();
		for (int a = 0; a < files.length; a++) {
			FileLibraryObject child = new FileLibraryObject(library, files[a], null, this, LibraryPanel.KEY_RECENT);
			// The index becomes the weight: the third file gets weight 2 and sorts after the first
			// two, whatever their names.
			child.setWeight(a);
			v.add(child);
		}
		return v.toArray(new ResourceObject[0]);
	}

	@Override
	public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive,
			boolean exactMatchesOnly, Cancellable cancellable) {
		List<ResourceObject> v = new ArrayList<ResourceObject>();
		// Both query and names are lower-cased, so matching ignores case; exact mode needs the
		// whole name to match, otherwise a substring suffices.
		String q = query.toLowerCase();
		for (ResourceObject ro : listChildren(listModel, cancellable)) {
			String n = ro.getName().toLowerCase();
			if (exactMatchesOnly ? n.equals(q) : n.contains(q)) v.add(ro);
		}
		return v.toArray(new ResourceObject[0]);
	}

	@Override
	public Comparator getSortOrderForChildren() {
		return new LibraryFileLabelComparator();
	}

	@Override
	public ResourceLabel getResourceLabel() {
		FileLibraryFileLabel label = new FileLibraryFileLabel(this);
		label.setText(getName());
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends on type alone, so any two instances stand for the same folder; hashCode
		// uses the class hash to stay consistent with that.
		return obj instanceof RecentDocumentsLibraryObject;
	}

	@Override
	public int hashCode() {
		return RecentDocumentsLibraryObject.class.hashCode();
	}
}
