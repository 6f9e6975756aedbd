/*
 * Undoable action that sets the slideshow background sound volume under a volume property lock.
 * doWork reads the current volume into oldVolume before writing the new one. undoWork writes
 * oldVolume back, so undo relies on doWork having run.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowAudioEditor;

import java.util.Collection;

public class SetSlideShowAudioVolumeAction extends SlideShowEditorAction {

	private static final String VOLUME_LOCK = "Root.SlideShowVolume";

	private static final long serialVersionUID = 1L;

	/**
	 * No range check happens here, so any float value is passed straight to
	 * setBackgroundSoundVolume.
	 */
	private final float newVolume;

	/**
	 * Holds the default 0 until doWork has run.
	 */
	private float oldVolume;

	public SetSlideShowAudioVolumeAction(final InitiatingActionContext newActionContext, final float newVolume) throws LockedException {
		super(newActionContext);

		this.newVolume = newVolume;
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(final ActionContext actionContext) {
		// The lock covers only the volume property key on the changed objects; other slideshow
		// properties use their own keys.
		return DocumentNodeLock.lockProperties(VOLUME_LOCK, this.getChangedObjects(actionContext, false));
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
		oldVolume = slideShowSettings.getBackgroundSoundVolume();

		// Set new settings
		slideShowSettings.setBackgroundSoundVolume(newVolume);
	}

	@Override
	protected void undoWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowAudioEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());

		// Undo
		slideShowSettings.setBackgroundSoundVolume(oldVolume);
	}

}
