package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * An entry shown in a library panel: a resource, or a container of other entries.
 */
public interface ResourceObject {
	/** A key that identifies this entry among the library's entries. */
	public String getLibraryKey();

	/**
	 * The name that searchChildren matches against, and the sort text when a label has none.
	 */
	public String getName();

	/** The resource itself (such as a File or URL). */
	public Object getObject();

	/** The label that shows this entry in the library's list. */
	public ResourceLabel getResourceLabel();

	public ResourceObject getParentObject();

	public boolean isResourceContainer();

	/** Whether the resource this entry stands for no longer exists. */
	public boolean isMissing();

	public int getChildCount();

	/**
	 * Lists the children of this entry. With a list model the children are added to it as they
	 * are found, and null may be returned.
	 */
	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable);

	/**
	 * Children whose names match query; exactMatchesOnly asks for the whole name rather than a
	 * part. As with listChildren, a list model may receive the results.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive,
			boolean exactMatchesOnly, Cancellable cancellable);

	/** The order children should be listed in, or null for the library's default order. */
	public Comparator getSortOrderForChildren();

	/** Entries with a lower weight are listed first. */
	public int getWeight();

	/**
	 * Lets a container order its children, as the recent folder does by list position.
	 */
	public void setWeight(int weight);
}
