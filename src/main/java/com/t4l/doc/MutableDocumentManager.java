package com.t4l.doc;

import com.t4l.util.WatchableVector;

import javax.swing.event.ListDataListener;

/**
 * A document manager that documents can be added to, removed from and reordered in.
 */
public interface MutableDocumentManager extends DocumentManager {
	/** Returns false if the document limit does not allow another document. */
	public boolean addDocumentEditor(DocumentEditor docEditor);

	/**
	 * Callers can check the document limit with this before calling addDocumentEditor.
	 */
	public boolean canAddDocumentEditor();

	public void setDocumentEditor(DocumentEditor docEditor, int index);

	public void removeDocumentEditor(int index);

	public void removeDocumentEditor(DocumentEditor e);

	public void removeDocumentEditor(DocumentEditor e, boolean release);

	public void removeAllDocumentEditors();

	/** Moves the editors at the given indexes so they start at toIndex. */
	public boolean reorder(int[] fromIndices, int toIndex);

	public WatchableVector getList();

	public void addListDataListener(ListDataListener l);

	public void removeListDataListener(ListDataListener l);
}
