package com.obberex.swing.io;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.Cancellable;
import com.t4l.util.WatchableVector;

/**
 * The common part of locations: listing children (subclasses do the work in listChildren2),
 * thumbnails through the GraphicCache, tree paths and change listeners.
 */
public abstract class AbstractLocation implements IOLocation {
	/** The look and feel's folder icon. */
	public static final Icon FOLDER_ICON = UIManager.getIcon("FileView.directoryIcon");
	/** The look and feel's file icon. */
	public static final Icon FILE_ICON = UIManager.getIcon("FileView.fileIcon");

	/**
	 * Guarded by its own lock. fireChangeListeners works on a copy, so listeners may add or remove
	 * themselves while being called.
	 */
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	/** Adds the children of this location to dest. Called by listChildren. */
	protected abstract void listChildren2(WatchableVector dest, BasicCancellable cancellable);

	/** Whether a directory gets a thumbnail of its own (rather than the default folder icon). */
	protected abstract boolean isDirectoryThumbnailSupported();

	/**
	 * A null cancellable is replaced, so listChildren2 always gets one. A location that is not a
	 * directory adds nothing to dest.
	 */
	public void listChildren(WatchableVector dest, BasicCancellable cancellable) {
		if (cancellable == null)
			cancellable = new BasicCancellable();
		if (!isDirectory())
			return;
		listChildren2(dest, cancellable);
	}

	/**
	 * Blocks until listChildren returns. A cancelled listing gives only the children found before
	 * the cancel.
	 */
	public IOLocation[] getChildren(BasicCancellable cancellable) {
		WatchableVector v = new WatchableVector();
		listChildren(v, cancellable);
		IOLocation[] array = new IOLocation[v.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = (IOLocation) v.get(i);
		return array;
	}

	public String getParentPath() {
		IOLocation p = getParent();
		return p == null ? null : p.getPath();
	}

	public IOLocationGroup getGroup() {
		return null;
	}

	public boolean isNavigable() {
		return isDirectory();
	}

	/** The default thumbnail: none for directories that do not support one, else from the GraphicCache's icons. */
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		if (isDirectory() && !isDirectoryThumbnailSupported())
			return null;
		return GraphicCache.getDefaultIcon(this, size);
	}

	public Icon getIcon(Cancellable cancellable) {
		return isDirectory() ? FOLDER_ICON : FILE_ICON;
	}

	/**
	 * Makes a full listing to look for one name, which is compared exactly, case included.
	 */
	public int contains(String name) {
		IOLocation[] children = getChildren(new BasicCancellable());
		for (int i = 0; i < children.length; i++) {
			if (name.equals(children[i].getName()))
				return 1;
		}
		return -1;
	}

	/**
	 * Walks up through getParent, inserting at index 0, so the root comes first and this location
	 * last.
	 */
	public TreePath getTreePath(boolean stringsOnly) {
		Vector<Object> v = new Vector<Object>();
		IOLocation loc = this;
		while (loc != null) {
			v.add(0, stringsOnly ? (Object) loc.getName() : (Object) loc);
			loc = loc.getParent();
		}
		return new TreePath(v.toArray());
	}

	/**
	 * A listener added twice is kept once.
	 */
	public void addChangeListener(ChangeListener l) {
		synchronized (changeListeners) {
			if (!changeListeners.contains(l))
				changeListeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		synchronized (changeListeners) {
			changeListeners.remove(l);
		}
	}

	protected void fireChangeListeners() {
		ChangeListener[] array;
		synchronized (changeListeners) {
			array = changeListeners.toArray(new ChangeListener[changeListeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < array.length; i++)
			array[i].stateChanged(e);
	}

	/**
	 * This class keeps no children to forget, so flush only tells the listeners.
	 */
	public void flush() {
		fireChangeListeners();
	}

	public String toString() {
		return getClass().getName() + "[ path = \"" + getPath() + "\" ]";
	}
}
