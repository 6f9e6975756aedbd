/*
 * Edits volume for the AudioEntry nodes in the selection. setVolume wraps every selected entry
 * into one ChangeAudioEntryAction run by the document editor's action manager. A listener added in
 * the constructor refreshes components after each such action. getVolume reads the leading entry,
 * or else the first selected entry, and defaults to 1.0.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

public abstract class VolumeEditor extends Editor {
	public VolumeEditor (ApplicationFrame frame) {
		super (frame);
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Object src = e.getSourceAction();
				if (src instanceof ChangeAudioEntryAction) {
					updateComponents();
				}
			}
		});
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection (false);
	}
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof AudioEntry;
	}

	/**
	 * Returns null when no selected node is an AudioEntry.
	 */
	public AudioEntry getAudioEntry() {
		Object obj = getSelectionModel().getLeadingSelection();
		if (obj instanceof AudioEntry) return (AudioEntry) obj;
		Object objects[] = getSelectionModel().getSelection();
		for (int i=0; i<objects.length; i++) {
			if (objects[i] instanceof AudioEntry) return (AudioEntry) objects[i];
		}
		return null;
	}

	public float getVolume() {
		AudioEntry entry = getAudioEntry();
		if (entry == null) return 1.0f;
		return entry.getVolume();
	}

	/**
	 * Two passes, count then fill, give an array of exact length in selection order; for example,
	 * a selection of entry, shape, entry yields two entries.
	 */
	public AudioEntry[] getAudioEntries() {
		Object[] selection = selectionModel.getSelection();
		int ctr = 0;
		for (int i=0; i<selection.length; i++) {
			if (selection[i] instanceof AudioEntry) ctr++;
		}
		AudioEntry[] entries = new AudioEntry[ctr];
		ctr = 0;
		for (int i=0; i<selection.length; i++) {
			if (selection[i] instanceof AudioEntry) entries[ctr++] = (AudioEntry) selection[i];
		}
		return entries;
	}

	/**
	 * The entries array may be empty; any exception is printed to standard error and not rethrown.
	 */
	public void setVolume (float volume) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		AudioEntry[] entries = getAudioEntries();
		try {
			ChangeAudioEntryAction action = new ChangeAudioEntryAction (docEditor.getActionManager().newActionContext(), entries, volume);
			docEditor.getActionManager().perform (action);
		} catch (Exception ex) { ex.printStackTrace();}
	}
}
