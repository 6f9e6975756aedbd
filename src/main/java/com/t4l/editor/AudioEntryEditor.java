package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.JTimeline;
import com.t4l.tree.DocumentNode;

import java.util.Set;
import java.util.Vector;

/**
 * This is an abstract superclass which can serve as a hub for all audio entry
 * editors that may manipulate the currently selected audio entries.
 */
public abstract class AudioEntryEditor extends Editor {
	/**
	 * Every constructed editor is added here and never removed, so stopAll reaches all editors
	 * created in this process.
	 */
	private static Vector audioEntryEditors = new Vector();

	/**
	 * Stops playback in every audio entry editor.
	 */
	public static void stopAll() {
		for (int i = 0; i < audioEntryEditors.size(); i++)
			((AudioEntryEditor) audioEntryEditors.get(i)).stopPlaying();
	}

	/**
	 * Basic constructor.
	 */
	public AudioEntryEditor(ApplicationFrame frame) {
		super(frame);
		// Registration happens before the subclass constructor body runs, so stopAll may call
		// stopPlaying on an editor whose subclass fields are not yet set.
		audioEntryEditors.add(this);

		// Stop playback whenever the selection changes.
		frame.getSelectionModel().addChangeListener(
				new SelectionListener() {
					public void selectionChanged(SelectionModel selectionModel,
							DocumentNode[] oldSelection,
							DocumentNode[] newSelection) {
						// Any selection change, including one to the same entry, ends playback in
						// this editor.
						stopPlaying();
					}
				});
	}

	/**
	 * @see com.t4l.editor.Editor#getActionsRequiringUpdate()
	 */
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		// A change to an audio entry's properties, its file, or its position on the timeline all
		// require this editor to refresh.
		return Sets.newHashSet(ChangeAudioEntryAction.class,
				ChangeFileAudioEntryAction.class,
				JTimeline.TranslateEntryAction.class);
	}

	/**
	 * Stops playing any audio that this editor is currently playing.
	 */
	public abstract void stopPlaying();

	/**
	 * Grabs the selected AudioEntry.
	 * 
	 * @return AudioEntry
	 */
	public AudioEntry getAudioEntry() {
		// The leading selection wins; otherwise the first audio entry in selection order is used,
		// and null when none is selected.
		Object lead = selectionModel.getLeadingSelection();
		if (lead instanceof AudioEntry)
			return (AudioEntry) lead;

		Object[] obj = selectionModel.getSelection();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof AudioEntry)
				return (AudioEntry) obj[i];
		}

		return null;
	}

	/**
	 * Returns the duration of the currently selected AudioEntry. If the
	 * selection contains no audio entry, the duration is 0.
	 */
	public float getDuration() {
		AudioEntry entry = getAudioEntry();
		if (entry == null)
			return 0f;
		else
			return (float) entry.getDuration();
	}

	/**
	 * Returns the natural duration of the currently selected AudioEntry. If the
	 * selection contains no audio entry, the duration is 0.
	 */
	public float getNaturalDuration() {
		AudioEntry entry = getAudioEntry();
		if (entry == null)
			return 0f;
		else
			return (float) entry.getNaturalDuration();
	}

	/**
	 * Returns the objects that are currently selected, filtering those out that
	 * are not audio entries.
	 * 
	 * @return An array of audio entries
	 */
	public AudioEntry[] getAudioEntries() {
		// Two passes size the result exactly: the first counts the audio entries, the second fills
		// them in order. An empty or audio-free selection yields a zero-length array, never null.
		Object[] s = selectionModel.getSelection();
		int count = 0;
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof AudioEntry)
				count++;
		}
		AudioEntry[] t = new AudioEntry[count];
		count = 0;
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof AudioEntry)
				t[count++] = (AudioEntry) s[i];
		}

		return t;
	}

	/**
	 * Cuts the selected audio entry in time.
	 * 
	 * @param startTime
	 *            Start time, relative to the entry's start time
	 * @param endTime
	 *            End time, relative to the entry's start time
	 */
	public void cut(double startTime, double endTime) {
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor == null)
			return;
		// With no audio entry selected, entry is null and the call below throws a
		// NullPointerException, which is caught and printed.
		AudioEntry entry = getAudioEntry();
		try {
			// Times are converted to absolute time and a length: cutting 1.0 to 3.5 on an entry
			// starting at 10.0 passes start 11.0 and length 2.5. Mode 0 marks a cut, while crop
			// passes mode 1.
			ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(
					docEditor.getActionManager().newActionContext(), entry, ChangeFileAudioEntryAction.TYPE_CUT,
					startTime + entry.getStartTime(), endTime - startTime);

			docEditor.getActionManager().perform(action);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setDuration(float duration) {
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor == null)
			return;
		AudioEntry[] entries = getAudioEntries();
		if (entries == null || entries.length == 0)
			return;
		try {
			// Only the first selected entry is resized; its start time and parent track stay the
			// same.
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(
					docEditor.getActionManager().newActionContext(),
					entries[0], entries[0].getStartTime(), duration,
					(AudioTrack) entries[0].getParent());

			docEditor.getActionManager().perform(action);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the volume of the currently selected audio entry. If there is no
	 * audio entry selected, then 1 is returned.
	 */
	public float getVolume() {
		// Returns 1 when nothing is selected, and the menu treats that as full volume.
		AudioEntry entry = getAudioEntry();
		if (entry == null)
			return 1f;

		return entry.getVolume();
	}

	/**
	 * Sets the volume of the selected audio entries.
	 */
	public void setVolume(float volume) {
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor == null)
			return;
		// All selected audio entries change in one action; an empty array still reaches the
		// action.
		AudioEntry[] entries = getAudioEntries();
		try {
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(
					docEditor.getActionManager().newActionContext(), entries,
					volume);

			docEditor.getActionManager().perform(action);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setLooping(boolean looping) {
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor == null)
			return;
		AudioEntry[] entries = getAudioEntries();
		try {
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(
					docEditor.getActionManager().newActionContext(), entries,
					looping);

			docEditor.getActionManager().perform(action);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true if the audio is looping.
	 * 
	 * @return true if the AudioEntry looping attribute is set, or if no
	 *         AudioEntry is selected.
	 */
	public boolean isLooping() {
		// Returns true when nothing is selected.
		AudioEntry entry = getAudioEntry();
		if (entry == null)
			return true;

		return entry.isLooping();
	}

	/**
	 * Crops the audio entry in time, using explicit start and end times.
	 * 
	 * @param startTime
	 *            Explicit start time
	 * @param endTime
	 *            Explicit end time
	 */
	public void crop(double startTime, double endTime) {
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor == null)
			return;
		AudioEntry entry = getAudioEntry();
		try {
			// Unlike cut, the times pass through unchanged as absolute start and end, with mode 1.
			ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(
					docEditor.getActionManager().newActionContext(), entry, ChangeFileAudioEntryAction.TYPE_CROP,
					startTime, endTime);

			docEditor.getActionManager().perform(action);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Restores the selected audio entry to its original state: the original
	 * file, the original volume and its natural duration.
	 */
	public void restore() {
		// Playback stops first, so the entry is not being played while its file and duration are
		// replaced.
		stopPlaying();
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor == null)
			return;
		AudioEntry entry = getAudioEntry();
		try {
			boolean fileChanged = false;
			// Revert the file first if it differs from the original.
			if (entry.getFile() != entry.getOriginalFile()) {
				ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(
						docEditor.getActionManager().newActionContext(), entry);
				docEditor.getActionManager().perform(action);
				fileChanged = true;

				// Wait for the file change to finish before continuing.
				while (action.getState() != Action.ActionState.STATE_FINISHED) {
					try {
						Thread.sleep(10);
					} catch (Exception ex) {
						Thread.yield();
					}
				}
			}

			ChangeAudioEntryAction volumeAction = new ChangeAudioEntryAction(
					docEditor.getActionManager().newActionContext(), entry,
					entry.getOriginalVolume());
			// The first action performed by restore stays visible to undo. Any later action is
			// made transparent, so the steps should undo as one step.
			if (!fileChanged)
				fileChanged = true;
			else
				volumeAction.setTransparent(true);
			docEditor.getActionManager().perform(volumeAction);

			// The natural duration is read now; if the file action has not finished, it may still
			// come from the old file.
			ChangeAudioEntryAction trimAction = new ChangeAudioEntryAction(
					docEditor.getActionManager().newActionContext(), entry,
					entry.getStartTime(), entry.getNaturalDuration(),
					(AudioTrack) entry.getParent());
			trimAction.setTransparent(true);

			// Waits for the volume change to finish before the trim action is performed.
			while (volumeAction.getState() != Action.ActionState.STATE_FINISHED) {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
					Thread.yield();
				}
			}
			docEditor.getActionManager().perform(trimAction);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof AudioEntry);
	}

	/**
	 * @see com.t4l.editor.Editor#acceptsSelection()
	 */
	public boolean acceptsSelection() {
		// The flag is false here, while the other editors pass true; its meaning is set in Editor.
		return acceptsAllObjects(getSelectionModel().getSelection(), false);
	}
}
