package com.t4l.doc;

import com.t4l.tree.DocumentNode;

/**
 * Told when the selection of a SelectionModel changes.
 */
public interface SelectionListener {
	/**
	 * The arrays are snapshots. When only the leading node changes, both hold the same nodes.
	 */
	public void selectionChanged(SelectionModel source, DocumentNode[] oldSelection, DocumentNode[] newSelection);
}
