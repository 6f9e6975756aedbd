package com.t4l.util;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

import java.lang.ref.WeakReference;

/**
 * A SelectionListener that holds its object only weakly, so being registered does not
 * keep the object alive. Once the object is collected, events are ignored.
 */
public abstract class WeaklyReferencedSelectionListener<T> implements SelectionListener {
	/**
	 * Held weakly so that registering this listener does not keep the object alive. After
	 * collection, selection changes are dropped.
	 */
	protected final WeakReference<T> reference;

	public WeaklyReferencedSelectionListener(T object) {
		reference = new WeakReference<T>(object);
	}

	public T getObject() {
		return reference.get();
	}

	public void selectionChanged(SelectionModel source, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		// Read once into a local, so the object cannot be collected between the null check and the
		// call.
		T object = reference.get();
		if (object != null)
			selectionChanged(object, source, oldSelection, newSelection);
	}

	/** Called for each change while the object is still alive. */
	public abstract void selectionChanged(T object, SelectionModel source, DocumentNode[] oldSelection,
			DocumentNode[] newSelection);
}
