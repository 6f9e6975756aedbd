/*
 * Undoable action that sets the default slide duration in milliseconds and whether slides advance
 * manually, under a duration property lock. Either new value may be null to leave that setting
 * alone. doWork saves and changes only the non-null values, and undoWork restores only what was
 * saved.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowDurationEditor;

import java.util.Collection;

public class SetSlideShowDurationAction extends SlideShowEditorAction {

	/**
	 * Public, so code outside this class can refer to the same property lock key.
	 */
	public static final String DURATION_LOCK = "Root.SlideShowDuration";

	private static final long serialVersionUID = 1L;

	/**
	 * The boxed types let null mean "no change"; for example, passing null for the manual flag and
	 * 5000L for the duration changes only the duration.
	 */
	final Boolean newManually;

	final Long newDuration;

	Boolean oldManually;

	Long oldDuration;

	public SetSlideShowDurationAction(final InitiatingActionContext newActionContext, final Boolean newManually,
	        final Long newDuration) throws LockedException {
		super(newActionContext);

		this.newManually = newManually;
		this.newDuration = newDuration;
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(final ActionContext actionContext) {
		return DocumentNodeLock.lockProperties(DURATION_LOCK, this.getChangedObjects(actionContext, false));
	}

	@Override
	protected boolean concatenateAfter(final ActionContext actionContext, final Action action) {
		return false;
	}

	@Override
	protected void doWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowDurationEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());

		// The old duration is saved only when a new one is applied, so a non-null oldDuration
		// marks exactly what undo must put back.
		if (newDuration != null) {
			oldDuration = slideShowSettings.getDefaultSlideDurationInMillis();
			slideShowSettings.setDefaultSlideDurationInMillis(newDuration);
		}

		if (newManually != null) {
			oldManually = slideShowSettings.isChangingManually();
			slideShowSettings.setChangingManually(newManually);
		}
	}

	@Override
	protected void undoWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowDurationEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());

		// oldDuration stays null when the duration was not changed or when doWork has not run, and
		// undo then skips it.
		if (oldDuration != null) {
			slideShowSettings.setDefaultSlideDurationInMillis(oldDuration);
		}

		if (oldManually != null) {
			slideShowSettings.setChangingManually(oldManually);
		}
	}

}
