/*
 * Base for leaf ResourceObject entries: each reports no children, no parent, no sort order, not a
 * container and never missing, and listing or searching return null. Only a sort weight is stored,
 * starting at -1 until setWeight replaces it.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

public abstract class AbstractSingleResourceObject implements ResourceObject {

	int weight = -1;
	
	public int getChildCount() {
		return 0;
	}

	public ResourceObject getParentObject() {
		return null;
	}

	public Comparator getSortOrderForChildren() {
		return null;
	}

	public boolean isResourceContainer() {
		return false;
	}

	public boolean isMissing() {
		return false;
	}

	/**
	 * Returns null rather than an empty array, so callers must handle null.
	 */
	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancelable) {
		return null;
	}

	public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		return null;
	}
	
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
