/*
 * Sets one vertical alignment on each given text box after checking that it is one of four allowed
 * constants. On the first doWork it records each box's old alignment keyed by ID, and undo
 * restores each box by looking up its ID. The action never merges with earlier ones.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualTextBox;

import java.util.Hashtable;

import javax.swing.SwingConstants;

/**
 * Changes the vertical alignment of visual text boxes.
 */
public class TextVerticalAlignmentAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	int newAlignment;
	/**
	 * Raw map from box ID (Long) to its alignment before the first doWork (Integer).
	 */
	Hashtable originals;

	public TextVerticalAlignmentAction(Action.InitiatingActionContext context, VisualTextBox boxes[],
			int alignment) throws LockedException {
		super(context, boxes);
		// Only TOP, BOTTOM, CENTER and ALIGN_VERTICAL_JUSTIFIED are accepted; any other value
		// throws IllegalArgumentException after the superclass has been set up.
		if ((alignment != SwingConstants.TOP) && (alignment != SwingConstants.BOTTOM)
				&& (alignment != SwingConstants.CENTER)
				&& (alignment != VisualTextBox.ALIGN_VERTICAL_JUSTIFIED))
			throw new IllegalArgumentException(
					"The alignment must be SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
		newAlignment = alignment;
	}

	/**
	 * Never merges, so each alignment change is undone on its own.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context) throws Exception {
		final Object obj[] = getChangedObjects(context);
		// Recorded only once, so a redo keeps the true originals.
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				VisualTextBox tb = (VisualTextBox) obj[i];
				originals.put(new Long(tb.getID()), new Integer(tb.getVerticalAlignment()));
			}
		}
		for (int i = 0; i < obj.length; i++) {
			VisualTextBox tb = (VisualTextBox) obj[i];
			tb.setVerticalAlignment(newAlignment);
		}
	}

	protected void undoWork(ActionContext context) throws Exception {
		final Object obj[] = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			VisualTextBox tb = (VisualTextBox) obj[i];
			// The stored Integer is read back through Number and unwrapped with intValue.
			Number n = (Number) originals.get(new Long(tb.getID()));
			tb.setVerticalAlignment(n.intValue());
		}
	}
}
