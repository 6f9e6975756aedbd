/*
 * Undoable action that replaces the document's slideshow settings with a settings object fixed
 * when the action is built. doWork takes a clone of the live settings before copying the new
 * values into them through assign. undoWork assigns that clone back into the same live object, so
 * undo depends on doWork having run first.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowDurationEditor;

public class ReplaceSettingsSlideShowAction extends SlideShowEditorAction {

	private static final long serialVersionUID = 1L;

	final VisualCanvasSlideShowSettings newSettings;
	
	VisualCanvasSlideShowSettings oldSettings;
	
	public ReplaceSettingsSlideShowAction(final InitiatingActionContext newActionContext,
	        final VisualCanvasSlideShowSettings newSettings) throws LockedException {
		super(newActionContext);
		
		// The settings to apply come from the cloneSettings result, not from the argument object
		// itself.
		this.newSettings = newSettings.cloneSettings();
	}

	@Override
	protected boolean concatenateAfter(final ActionContext actionContext, final Action action) {
		return false;
	}

	@Override
	protected void doWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowDurationEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());
		
		// The snapshot has to be taken before assign runs, because assign writes into the very
		// object that undo later restores.
		oldSettings = slideShowSettings.cloneSettings();
		
		slideShowSettings.assign(newSettings);
	}

	@Override
	protected void undoWork(final ActionContext actionContext) throws Exception {
		final VisualCanvasSlideShowSettings slideShowSettings = SlideShowDurationEditor
		        .getSlideShowSettings(actionContext.getDocumentEditor());
		
		slideShowSettings.assign(oldSettings);
	}

}
