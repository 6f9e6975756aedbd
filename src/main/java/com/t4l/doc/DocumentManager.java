package com.t4l.doc;

import com.t4l.action.ActionManagerListener;
import com.t4l.collaboration.CollaborationGroup;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * Keeps the document editors open in one window, one of which is selected.
 */
public interface DocumentManager {
	/**
	 * Editors are addressed by index from 0 to this count minus one.
	 */
	public int getDocumentEditorCount();

	/** Returns null for an index out of range. */
	public DocumentEditor getDocumentEditor(int index);

	public DocumentEditor getSelectedDocumentEditor();

	public int getSelectedDocumentEditorIndex();

	public boolean setSelectedDocumentEditor(int index);

	public boolean setSelectedDocumentEditor(DocumentEditor docEditor);

	public boolean containsDocumentEditor(DocumentEditor docEditor);

	/** The largest number of documents that may be open, or a value below 1 for no limit. */
	public int getDocumentLimit();

	/**
	 * This is kept separate from getDocumentLimit and may differ from it.
	 */
	public int getDocumentEditorLimit();

	/** Tells the user that no more documents can be opened. */
	public void documentLimitExceeded();

	public JFrame getRootFrame();

	/** Told when the selected document editor changes. */
	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);

	/** Told about the actions of every open document. */
	public void addActionListener(ActionManagerListener l);

	public void removeActionListener(ActionManagerListener l);

	/**
	 * These listeners take the collaboration group's LockingListener type.
	 */
	public void addLockingListener(CollaborationGroup.LockingListener listener);

	public void removeLockingListener(CollaborationGroup.LockingListener listener);

	/**
	 * The caller supplies the value returned for a key that has no value.
	 */
	public Object get(String key, Object defaultValue);

	public void set(String key, Object newValue);
}
