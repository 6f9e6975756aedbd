/*
 * Wraps an IOLocation as a library entry that is also its own Swing label, so getObject and
 * getResourceLabel both return the object itself. listChildren either pushes each child into a
 * SortedListModel on the event thread as the location reports it, or, without a model, collects
 * them all and returns an array. Child entries keep a link to the entry that listed them for
 * getParentObject. The caller's Cancellable is forwarded to the location through
 * CancellableWrapper.
 */
package com.t4l.swing.library;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Comparator;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class IOLocationLibraryObject extends ResourceLabel implements ResourceObject {

	private static final long serialVersionUID = 1L;
	
	IOLocation loc;

	IOLocationLibraryObject parent;
	Comparator defaultComparator;
	
	/**
	 * Root entries start with a null parent; the label text is the location's name.
	 */
	public IOLocationLibraryObject(IOLocation loc) {
		this.loc = loc;
		setText(getName());
	}
	
	/**
	 * Used only for children built by listChildren, so getParentObject can walk back up the tree.
	 */
	private IOLocationLibraryObject(IOLocationLibraryObject parent,IOLocation loc) {
		this(loc);
		this.parent = parent;
	}
	
	public IOLocation getIOLocation() {
		return loc;
	}
	
	public String getName() {
		return loc.getName();
	}

	public String getLibraryKey() {
		return loc.getName();
	}

	public boolean isMissing() {
		return false;
	}

	public boolean isResourceContainer() {
		return loc.isDirectory();
	}
	
	public ResourceObject[] listChildren(final SortedListModel listModel, Cancellable cancellable) {
		WatchableVector destination = new WatchableVector();
		if (listModel!=null) {
			// children are pushed into the list model as they are discovered
			destination.addListDataListener(new ListDataListener() {

				public void contentsChanged(ListDataEvent e) {
					// Only additions are expected while listing; change or removal events fail
					// with UnsupportedOperationException.
					throw new UnsupportedOperationException();
				}

				public void intervalAdded(ListDataEvent e) {
					WatchableVector src = (WatchableVector)e.getSource();
					// The interval is inclusive, so an event for 3..5 creates three children.
					for (int index = e.getIndex0(); index<=e.getIndex1(); index++) {
						IOLocation newLoc = (IOLocation)src.get(index);
						final IOLocationLibraryObject child = new IOLocationLibraryObject(IOLocationLibraryObject.this, newLoc);
						// The add is deferred to the event thread because this listener runs on
						// whatever thread is calling loc.listChildren.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								listModel.add(child);
							}
						});
					}
				}

				public void intervalRemoved(ListDataEvent e) {
					throw new UnsupportedOperationException();
				}
			
			});
		}

		loc.flush();
		loc.listChildren(destination, new CancellableWrapper(cancellable));
		// With a model the children were already queued by the listener, so null is returned
		// instead of an array.
		if (listModel!=null) return null;
		IOLocationLibraryObject[] array = new IOLocationLibraryObject[destination.size()];
		for (int index = 0; index<array.length; index++) {
			IOLocation newLoc = (IOLocation)destination.get(index);
			IOLocationLibraryObject child = new IOLocationLibraryObject(this, newLoc);
			array[index] = child;
		}
		return array;
	}
	
	/**
	 * Bridges the caller's Cancellable to a BasicCancellable: when the outer one signals a change
	 * and reports cancelled, this one is cancelled too. The wrapped Cancellable must not be null,
	 * since a listener is registered on it at once.
	 */
	class CancellableWrapper extends BasicCancellable {
		
		Cancellable cancellable;
		
		CancellableWrapper(Cancellable cancellable) {
			this.cancellable = cancellable;
			cancellable.addCancelListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (CancellableWrapper.this.cancellable.isCancelled()) CancellableWrapper.this.cancel();
				}
			});
		}
		
	}
	
	public int getChildCount() {
		if (loc.isDirectory()) { //TODO add better hasChildren() method to IOLocation?
			// Counts by fetching every child with a fresh BasicCancellable that is never
			// cancelled, so it costs as much as a full listing.
			return loc.getChildren(new BasicCancellable()).length;
		} else {
			return 0;
		}
	}

	public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		return null;
	}

	public Object getObject() {
		return this;
	}

	public ResourceObject getParentObject() {
		return parent;
	}	

	public ResourceLabel getResourceLabel() {
		return this;
	}

	public Comparator getSortOrderForChildren() {
		// Created on first request and reused for later calls.
		if (defaultComparator==null) {
			defaultComparator = new LibraryFileLabelComparator();
		}
		return defaultComparator;
	}

	/**
	 * Stays -1 until setWeight is called.
	 */
	int weight = -1;
	public int getWeight() { return weight; }
	public void setWeight(int weight) { this.weight = weight; }

	public boolean updateIcon() { return false; }

	public boolean isUpdated() { return true; }

	@Override
	protected boolean _isContainer() {
		return loc.isDirectory();
	}

	@Override
	public BufferedImage getPreview() {
		Dimension thumbnailSize = new Dimension(100,100); //TODO set dimension based on container size?
		return loc.getThumbnail(thumbnailSize, new BasicCancellable());
	}

}
