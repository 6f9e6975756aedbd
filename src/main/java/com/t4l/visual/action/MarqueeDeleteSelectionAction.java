package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

/**
 * Deletes the pixels of the image selection: the lifted pixels are cleared instead of being laid
 * back into the picture, which keeps the hole they left. Undo brings back the picture as it was.
 */
public class MarqueeDeleteSelectionAction extends AbstractMarqueeSelectionAction {

	private static final long serialVersionUID = 1L;

	public MarqueeDeleteSelectionAction(Action.InitiatingActionContext actionContext, VisualImage parentImage)
			throws LockedException {
		super(actionContext, parentImage);
	}

	/**
	 * Clearing the lifted pixels is the whole change. The hole they were lifted from is left as it
	 * is, so the pixels end up removed from the picture.
	 */
	@Override
	protected void changeSelection(VisualImage parentImage, ImageSelection is) {
		is.clear();
	}
}
