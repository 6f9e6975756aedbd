/*
 * Wraps one Nettrekker result URL as a leaf entry in the library panel, and uses that entry to run
 * keyword searches. A search builds a query URL through Nettrekker, parses it with
 * MediaServer.parseURL and wraps each returned ExtendedURL in a new object. Results are then
 * filtered by weight and by the panel's supported filename filter. Survivors are either pushed
 * into a list model through the panel or returned as an array. The "levenshtein" key of a result
 * URL becomes its weight, and the "description" key becomes the label's tooltip.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Vector;

public class NettrekkerLibraryObject implements ResourceObject {

	ExtendedURL url;
	LibraryPanel library;

	public NettrekkerLibraryObject(LibraryPanel library) {
		this.library = library;
	}

	/**
	 * Reads the "levenshtein" key as the weight; a non-numeric value is swallowed, so the weight
	 * stays at -1.
	 */
	public NettrekkerLibraryObject(LibraryPanel library, ExtendedURL url) {
		this.library = library;
		this.url = url;
		if (url.get("levenshtein") != null) {
			try {
				int l = Integer.parseInt((String) url.get("levenshtein"));
				setWeight(l);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * A plain URL carries no keys, so the weight stays at -1.
	 */
	public NettrekkerLibraryObject(LibraryPanel library, URL url) {
		this.library = library;
		this.url = new ExtendedURL(url);
	}

	public String getName() {
		return url.getName();
	}

	public String getLibraryKey() {
		return null;
	}

	public boolean isMissing() {
		return false;
	}

	public boolean isResourceContainer() {
		return false;
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancelable) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	/**
	 * When lm is non-null, matches go into lm through the panel and the returned array stays
	 * empty. Any exception is printed, and whatever was collected before it is returned.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector children = new Vector();
		try {
			String s = Nettrekker.getQueryURL(URLEncoder.encode(query, "UTF-8"));
			Vector v = MediaServer.parseURL(new URL(s), this, cancellable);
			ResourceObject[] results = new ResourceObject[v.size()];
			for (int i = 0; i < results.length; i++) {
				results[i] = new NettrekkerLibraryObject(library, (ExtendedURL) v.get(i));
			}

			if (results != null) {
				for (int i = 0; i < results.length; i++) {
					if (results[i] != null) {
						// With exactMatchesOnly, only weight 0 passes; for example, a
						// "levenshtein" of "2" is dropped. Without it, every result passes.
						boolean add = (exactMatchesOnly && results[i].getWeight() == 0);
						add = add || !exactMatchesOnly;

						// ...unless it is not an accepted filetype
						if (add && !results[i].isResourceContainer() && library != null && library.getSupportedFilenameFilter() != null) {
							// isResourceContainer is always false here, so whenever the panel has
							// a filter it decides by the file name of the result's URL.
							add = library.getSupportedFilenameFilter().accept(null, ((ExtendedURL) results[i].getObject()).getFileName());
						}
						if (add) {
							if (lm != null) {
								library.addToList(lm, results[i], null, cancellable);
							}
							else {
								children.add(results[i]);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return (ResourceObject[]) children.toArray(new ResourceObject[children.size()]);
	}
	
	public Object getObject() {
		return url;
	}

	public ResourceObject getParentObject() {
		// The parent lives in the URL's key table; only a ResourceObject value counts as a parent,
		// and anything else gives null.
		Object p = url.get("parent");
		if (p == null)
			return null;
		if (p instanceof ResourceObject) {
			return (ResourceObject) p;
		}
		else
			return null;
	}

	public ResourceLabel getResourceLabel() {
		return new NettrekkerLibraryFileLabel(this);
	}

	public static class NettrekkerLibraryFileLabel extends LibraryFileLabel {
		public NettrekkerLibraryFileLabel(NettrekkerLibraryObject lo) {
			super(lo, lo.library);
			initialize(null, lo.url);
			if (!lo.isResourceContainer()) {
				ExtendedURL eu = lo.url;
				String n = (String) eu.get("description");
				// Clears the label's stored tooltip before setting the description text, which may
				// be null.
				tooltip = null;
				setToolTipText(n);
			}
		}
		
		// we never getContainer status from the URL
		protected boolean _isContainer() {
			// never looks for "?" and always returns false
			return false;
		}
		
		protected boolean urlIsQuery(URL url) {
			return false;
		}
	}

	Comparator defaultComparator;

	/**
	 * The comparator is created lazily, once per object, and reused afterwards.
	 */
	public Comparator getSortOrderForChildren() {
		if (defaultComparator == null)
			defaultComparator = new LibraryFileLabelComparator();
		return defaultComparator;
	}

	int weight = -1;

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Two objects are equal when their URL strings match, whatever their weight or library.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof NettrekkerLibraryObject))
			return false;
		NettrekkerLibraryObject p = (NettrekkerLibraryObject) obj;
		return p.url.toString().equals(url.toString());
	}

	private boolean urlIsQuery(URL u) {
		String s = u.toString();
		return (s.indexOf("?") != -1);
	}
}
