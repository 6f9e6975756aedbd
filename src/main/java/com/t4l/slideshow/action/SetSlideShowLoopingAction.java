/*
 * Undoable action that sets whether the slideshow loops, guarded by a looping property lock. It
 * stores no previous value; undo writes the opposite of newLooping.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.editor.SlideShowDurationEditor;

import java.util.Collection;

public class SetSlideShowLoopingAction extends SlideShowEditorAction {

	private static final String LOOPING_LOCK = "Root.SlideShowLooping";

	private static final long serialVersionUID = 1L;

	/**
	 * The only state the action keeps; undo derives its value from this field.
	 */
	final boolean newLooping;

	public SetSlideShowLoopingAction(final InitiatingActionContext newActionContext, final boolean newLooping) throws LockedException {
		super(newActionContext);

		this.newLooping = newLooping;
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(final ActionContext actionContext) {
		return DocumentNodeLock.lockProperties(LOOPING_LOCK, this.getChangedObjects(actionContext, false));
	}

	@Override
	protected boolean concatenateAfter(final ActionContext actionContext, final Action action) {
		return false;
	}

	@Override
	protected void doWork(final ActionContext actionContext) throws Exception {
		SlideShowDurationEditor.getSlideShowSettings(actionContext.getDocumentEditor()).setLooping(newLooping);
	}

	@Override
	protected void undoWork(final ActionContext actionContext) throws Exception {
		// Writes !newLooping rather than a saved value, which assumes the flag held the opposite
		// value before doWork ran.
		SlideShowDurationEditor.getSlideShowSettings(actionContext.getDocumentEditor()).setLooping(!newLooping);
	}

}
