/*
 * Undoable action that sets the slideshow transition and its option under a transition property
 * lock. The constructor keeps only their names, and doWork looks the objects up again through
 * TransitionManager.Legacy before applying them. doWork also saves the previous Transition and
 * TransitionOption objects, and undoWork puts them back.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowTransitionEditor;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;

import java.util.Collection;

public class SlideShowChangeTransitionAction extends SlideShowEditorAction {

	private static final String TRANSITION_LOCK = "Root.SlideShowTransition";

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as names rather than objects, so the serialized action carries only strings; the
	 * objects are resolved when doWork runs.
	 */
	private final String transition;

	private final String option;

	private Transition oldTransition;

	private TransitionOption oldOption;

	public SlideShowChangeTransitionAction(final InitiatingActionContext newActionContext, final Transition transition,
	        final TransitionOption option) throws LockedException {
		super(newActionContext);

		// The transition must not be null, because its name is read here; the option may be null.
		this.transition = transition.getName();
		// A null option is kept as a null name and is passed as-is to the lookup in doWork.
		this.option = (option == null) ? null : option.getName();
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(final ActionContext actionContext) {
		return DocumentNodeLock.lockProperties(TRANSITION_LOCK, this.getChangedObjects(actionContext, false));
	}

	@Override
	protected boolean concatenateAfter(final ActionContext actionContext, final Action action) {
		return false;
	}

	@Override
	protected void doWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowTransitionEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());

		// Store away old settings
		oldTransition = slideShowSettings.getTransitionName();
		oldOption = slideShowSettings.getTransitionOption();

		// Set to new settings
		final Transition newTransition = TransitionManager.Legacy.getTransitionByName(transition);
		slideShowSettings.setTransitionName(newTransition);
		// The option is looked up using the transition name together with the option name.
		final TransitionOption newOption = TransitionManager.Legacy.getTransitionOptionByNames(transition, option);
		slideShowSettings.setTransitionOption(newOption);
	}

	@Override
	protected void undoWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowTransitionEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());

		// Undo
		slideShowSettings.setTransitionName(oldTransition);
		// Restores the transition before its option, in the same order doWork applied them.
		slideShowSettings.setTransitionOption(oldOption);
	}

}
