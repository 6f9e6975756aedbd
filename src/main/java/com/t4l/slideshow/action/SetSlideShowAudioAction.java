/*
 * Undoable action that switches slideshow background sound on or off and can also replace the
 * sound file and its name. When a file is given, it is published as a collaboration resource under
 * a fixed key and listed as a required resource. attachPublishedResources then swaps newFile for
 * the received file, so doWork applies the delivered file. doWork records the previous enabled
 * flag, file and name, and undoWork restores all three. A property lock on the audio file key
 * covers the objects the action changes.
 */
package com.t4l.slideshow.action;

import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.io.SerializableFile;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowAudioEditor;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SetSlideShowAudioAction extends SlideShowEditorAction {

	private static final String AUDIO_FILE_LOCK = "Root.SlideShowAudioFile";

	private static final String SLIDESHOW_BACKGROUND_AUDIO_FILE = "SLIDESHOW_BACKGROUND_AUDIO FILE";

	private static final long serialVersionUID = 1L;

	boolean newEnabled;

	String newName;

	/**
	 * Transient, so newFile is not serialized with the action and is null on a deserialized copy;
	 * the file travels as the published resource instead.
	 */
	transient File newFile;

	/**
	 * Set once from newFile in the constructor and serialized with the action, so a copy that lost
	 * the transient newFile still knows a file is expected.
	 */
	boolean hasNewFile = false;

	File oldFile;

	boolean oldEnabled;

	String oldName;

	public SetSlideShowAudioAction(final InitiatingActionContext newActionContext, final boolean newEnabled, final File newFile,
	        final String newName) throws LockedException {
		super(newActionContext);

		this.newEnabled = newEnabled;
		this.newName = newName;
		this.newFile = newFile;

		this.hasNewFile = (newFile != null);
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(final ActionContext actionContext) {
		return DocumentNodeLock.lockProperties(AUDIO_FILE_LOCK, this.getChangedObjects(actionContext, false));
	}

	@Override
	public Map<String, CollaborationResourceGenerator> getPublishedResources() {
		final Map<String, CollaborationResourceGenerator> rval = Maps.newHashMap();

		if (hasNewFile) {
			rval.put(SLIDESHOW_BACKGROUND_AUDIO_FILE, new FileCollaborationResource(newFile, true, true));
		}

		return rval;
	}

	@Override
	public List<String> getRequiredResources() {
		if (hasNewFile) {
			return Arrays.asList(SLIDESHOW_BACKGROUND_AUDIO_FILE);
		}

		// With no new file, the action needs no resource beyond what the parent class asks for.
		return super.getRequiredResources();
	}

	@Override
	public void attachPublishedResources(final Map<String, Serializable> resources) throws Exception {
		super.attachPublishedResources(resources);

		if (hasNewFile) {
			final Serializable rval = resources.get(SLIDESHOW_BACKGROUND_AUDIO_FILE);
			// If the resource is absent, newFile keeps its current value, which on a deserialized
			// copy is null.
			if (rval != null) {
				newFile = ((SerializableFile) rval).getFile();
			}
		}
	}

	@Override
	protected boolean concatenateAfter(final ActionContext actionContext, final Action action) {
		return false;
	}

	@Override
	protected void doWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowAudioEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());

		// Store off old settings
		oldEnabled = slideShowSettings.isUsingBackgroundSound();
		oldFile = slideShowSettings.getBackgroundSoundFile();
		oldName = slideShowSettings.getBackgroundSoundFileName();

		// Set new settings
		slideShowSettings.setUsingBackgroundSound(newEnabled);

		// With no new file, only the enabled flag changes and the current file and name stay as
		// they were.
		if (hasNewFile) {
			slideShowSettings.setBackgroundSoundFile(newFile, newName);
		}
	}

	@Override
	protected void undoWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowAudioEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());

		// Undo
		slideShowSettings.setUsingBackgroundSound(oldEnabled);
		// Undo always writes back the saved file and name; when doWork left them alone, this
		// writes the same values again.
		slideShowSettings.setBackgroundSoundFile(oldFile, oldName);
	}

}
