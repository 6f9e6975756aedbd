package com.t4l.slideshow.action;

import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;

/**
 * Base class of the actions that change a document's slide show settings. The settings belong
 * to the document as a whole, so the changed node is the document's root.
 */
public abstract class SlideShowEditorAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;

	public SlideShowEditorAction(InitiatingActionContext context) throws LockedException {
		super(context, rootOf(context));
	}

	/**
	 * With no document or no root, the action gets an empty array of changed nodes rather than
	 * null.
	 */
	private static DocumentNode[] rootOf(InitiatingActionContext context) {
		if (context.getDocument() == null || context.getDocument().getRoot() == null)
			return new DocumentNode[0];
		return new DocumentNode[] { context.getDocument().getRoot() };
	}
}
