/*
 * A divider entry for the library list: a JSeparator that meets the LibraryResourceLabel contract
 * with inert answers. It has no text, preview or menu items, is not draggable, and ignores mouse
 * events sent through the interface.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Comparator;

import javax.swing.JSeparator;

public class LibrarySeparator extends JSeparator implements LibraryResourceLabel {

	/**
	 * Created lazily by getLibraryObject and reused afterwards, so repeated calls return the same
	 * object.
	 */
	LibrarySeparatorResourceObject resourceObject;

	public LibrarySeparator() {
		super();
	}

	public LibrarySeparator(int orientation) {
		super(orientation);
	}

	/**
	 * Empty, so mouse events passed in through this interface are dropped.
	 */
	public void dispatchEvent(MouseEvent me) {
	}

	public ResourceObject getLibraryObject() {
		if (resourceObject == null) {
			resourceObject = new LibrarySeparatorResourceObject(this);
		}
		return resourceObject;
	}

	/**
	 * Resource object that stands in for the separator. It has no name, key, parent, label or sort
	 * order, and getObject returns the separator itself. isResourceContainer reports true, yet
	 * both listing methods return null rather than an array.
	 */
	public class LibrarySeparatorResourceObject
			implements
				ResourceObject {
		LibrarySeparator librarySeparator;

		public LibrarySeparatorResourceObject(LibrarySeparator librarySeparator) {
			this.librarySeparator = librarySeparator;
		}

		public int getChildCount() {
			return 0;
		}
		public String getName() {
			return null;
		}

		public String getLibraryKey() {
			return null;
		}

		public Object getObject() {
			return librarySeparator;
		}

		public ResourceObject getParentObject() {
			return null;
		}

		public ResourceLabel getResourceLabel() {
			return null;
		}

		public Comparator getSortOrderForChildren() {
			return null;
		}

		/**
		 * The object's only changeable state; it starts at 0 and holds whatever setWeight last
		 * stored.
		 */
		int weight = 0;

		public int getWeight() {
			return weight;
		}

		public boolean isResourceContainer() {
			return true;
		}

		public boolean isMissing() {
			return false;
		}

		public ResourceObject[] listChildren(SortedListModel lm,
				Cancellable cancelable) {
			return null;
		}

		public ResourceObject[] searchChildren(String query,
				SortedListModel lm, boolean recursive,
				boolean exactMatchesOnly, Cancellable cancellable) {
			return null;
		}

		public void setWeight(int weight) {
			this.weight = weight;
		}

	}

	public String getText() {
		return null;
	}

	public BufferedImage getPreview() {
		return null;
	}

	public void setPreviewing(boolean b) {
	}

	public LocalizedMenuItem[] getContextualMenuItems() {
		return null;
	}

	public boolean isDraggable() {
		return false;
	}}
