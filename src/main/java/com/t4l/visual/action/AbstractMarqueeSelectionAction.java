/*
 * Base undoable action for changing the selection region of a single image; subclasses supply the
 * actual edit through changeSelection. The constructor fixes a selection ID, taken from the
 * current selection or chosen at random if there is none. doWork snapshots the image to a file
 * once, creates the selection if it is missing, gives it that ID and calls changeSelection. It
 * then selects the result only if it has a shape. undoWork restores the snapshot and reapplies the
 * same ID.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;

import java.io.File;
import java.util.Random;

public abstract class AbstractMarqueeSelectionAction extends AsynchronousAction
{
	private final static long serialVersionUID = 1L;

	private transient File originalFile;

	/**
	 * Fixed at construction so doWork and undoWork always request the same ID for the selection.
	 */
	private final long imageSelectionID;

	public AbstractMarqueeSelectionAction(
		InitiatingActionContext actionContext, VisualImage parentImage) throws LockedException
	{
		super(actionContext, new DocumentNode[] { parentImage });

		ImageSelection currentSelection = ImageSelection.getImageSelection(parentImage);

		if (currentSelection != null)
			imageSelectionID = currentSelection.getID();
		else
			imageSelectionID = new Random().nextLong();
	}

	protected final boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		// Never merges with an earlier action, so each marquee change is its own undo step.
		return false;
	}

	protected final void doWork(ActionContext context) throws Exception
	{
		VisualImage parentImage = (VisualImage) getChangedObjects(context)[0];

		// The snapshot is taken only on the first run; a redo reuses it, so undo returns to the
		// state before the first change.
		if (originalFile == null)
			originalFile = writeObject(parentImage, true);

		ImageSelection selection = ImageSelection.getImageSelection(parentImage);

		if (selection == null)
		{
			selection = new ImageSelection();
			selection.requestID(imageSelectionID);
			parentImage.add(selection);
		}
		else
			selection.requestID(imageSelectionID);

		changeSelection(parentImage, selection);

		// An empty selection leaves nothing selected after the action.
		if (selection.hasShape())
			setSelectionAfterAction(new DocumentNode[] { selection });
		else
			setSelectionAfterAction(new DocumentNode[] {});
	}

 	protected abstract void changeSelection(VisualImage image, ImageSelection currentSelection);

 	public final void undoWork(ActionContext context)
	{
		VisualImage vi = (VisualImage) getChangedObjects(context)[0];
		VisualImage original = (VisualImage) readObject(originalFile);

		vi.assign(original);

		ImageSelection selection = ImageSelection.getImageSelection(vi);

		// The restored image may have no selection if none existed before the first doWork.
		if (selection != null)
			selection.requestID(imageSelectionID);
	}
}
