/*
 * Presents the transitions as library entries: a Folder whose children are built anew on each
 * listing from TransitionManager.getTransitions(false, true), so the random choice is included and
 * no-transition is left out. Each child is a TransitionObject that wraps one transition and points
 * back to its folder. Both kinds sort children with BY_NAME, and search filters the listed
 * children by their lowercased localized names.
 */
package com.t4l.transition;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.visual.TransitionCanvas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The transitions as library entries: a folder holding one entry per transition.
 */
public class TransitionLibraryObject {

	/**
	 * Orders entries by their (localized) names.
	 */
	static final Comparator<ResourceObject> BY_NAME = new Comparator<ResourceObject>() {
		public int compare(ResourceObject a, ResourceObject b) {
			// String.valueOf turns a null name into "null", so the comparison cannot throw; case
			// is ignored, so "blend" sorts before "Push".
			return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
		}
	};

	/**
	 * The folder of every transition (random included).
	 */
	public static class Folder implements ResourceObject {
		int weight = -1;

		public String getLibraryKey() { return "transitions"; }
		public String getName() { return ""; }
		public Object getObject() { return this; }
		public ResourceLabel getResourceLabel() { return new LibraryFileLabel(this, null); }
		public ResourceObject getParentObject() { return null; }
		public boolean isResourceContainer() { return true; }
		public boolean isMissing() { return false; }
		/**
		 * Counts the same list that listChildren wraps, so the count matches the children as long
		 * as the offered transitions stay the same.
		 */
		public int getChildCount() { return TransitionManager.getTransitions(false, true).length; }
		public Comparator getSortOrderForChildren() { return BY_NAME; }
		public int getWeight() { return weight; }
		public void setWeight(int weight) { this.weight = weight; }

		public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable) {
			Transition[] t = TransitionManager.getTransitions(false, true);
			ResourceObject[] children = new ResourceObject[t.length];
			// New wrappers are made on every call, with no canvas set and a weight of -1.
			for (int i = 0; i < t.length; i++) children[i] = new TransitionObject(this, t[i]);
			return children;
		}

		/**
		 * The transitions whose localized name contains the query (or equals it, ignoring case,
		 * with exactMatchesOnly).
		 */
		public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive, boolean exactMatchesOnly,
				Cancellable cancellable) {
			List<ResourceObject> found = new ArrayList<ResourceObject>();
			ResourceObject[] all = listChildren(listModel, cancellable);
			// A null query is treated as the empty string, which every name contains, so a
			// non-exact search for null returns every child.
			String q = query == null ? "" : query.toLowerCase();
			for (int i = 0; i < all.length; i++) {
				String name = all[i].getName().toLowerCase();
				// For example, the query "Pu" becomes "pu", which is contained in "push"; with
				// exactMatchesOnly the whole name must be "pu", ignoring case.
				if (exactMatchesOnly ? name.equals(q) : name.contains(q)) found.add(all[i]);
			}
			return found.toArray(new ResourceObject[found.size()]);
		}
	}

	/**
	 * One transition; the canvas it is previewed on can be set.
	 */
	public static class TransitionObject implements ResourceObject {
		final Folder parent;
		final Transition transition;
		/**
		 * Stays null until setTransitionCanvas is called.
		 */
		TransitionCanvas canvas;
		int weight = -1;

		public TransitionObject(Folder parent, Transition transition) {
			this.parent = parent;
			this.transition = transition;
		}

		public void setTransitionCanvas(TransitionCanvas canvas) {
			this.canvas = canvas;
		}

		/**
		 * Gives the transition's full key, while the folder uses the fixed key "transitions".
		 */
		public String getLibraryKey() { return transition.getKey(); }
		public String getName() { return transition.getLocalizedName(); }
		public Object getObject() { return transition; }
		public ResourceLabel getResourceLabel() { return new LibraryFileLabel(this, null); }
		public ResourceObject getParentObject() { return parent; }
		public boolean isResourceContainer() { return false; }
		public boolean isMissing() { return false; }
		public int getChildCount() { return 0; }
		/**
		 * A transition is a leaf, so listing and searching its children always return empty
		 * arrays.
		 */
		public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable) { return new ResourceObject[0]; }
		public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive, boolean exactMatchesOnly,
				Cancellable cancellable) { return new ResourceObject[0]; }
		public Comparator getSortOrderForChildren() { return BY_NAME; }
		public int getWeight() { return weight; }
		public void setWeight(int weight) { this.weight = weight; }
	}
}
