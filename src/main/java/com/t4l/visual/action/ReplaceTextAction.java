package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.text.AttributedString;

/**
 * An undoable replacement of a text box's whole paragraph; the old paragraph and selection are
 * captured on the first run so that redo keeps the original undo state.
 */
public class ReplaceTextAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;

	/**
	 * Replaces the current text in the designated VisualTextBox with what is
	 * passed in. Note that the selection that is undone is the selection that
	 * was present when the text changed, not the new selection.
	 */
	public ReplaceTextAction(Action.InitiatingActionContext context, VisualTextBox object, AttributedString newText)
			throws LockedException {
		// A selection of -1, -1 is passed through to setSelection unchanged after the new text is
		// installed.
		this(context, object, newText, -1, -1, null);
	}

	/**
	 * Replaces the current text in the designated VisualTextBox with what is
	 * passed in. Note that the selection that is undone is the selection that
	 * was present when the text changed, not the new selection.
	 */
	public ReplaceTextAction(Action.InitiatingActionContext context, VisualTextBox object, AttributedString newText,
			Object eventKey) throws LockedException {
		this(context, object, newText, -1, -1, eventKey);
	}

	/**
	 * Replaces the current text in the designated VisualTextBox with what is
	 * passed in. <code>newSelectionStart</code> is the new beginning of the
	 * selection, while <code>newSelectionEnd</code> is the new end of the
	 * selection. Note that the selection that is undone is the selection that
	 * was present when the text changed, not the new selection.
	 */
	public ReplaceTextAction(Action.InitiatingActionContext context, VisualTextBox object, AttributedString newText,
					  int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException {
		this(context, object, new Paragraph(newText), newSelectionStart, newSelectionEnd, eventKey);
	}

	/**
	 * Replaces the current text in the designated VisualTextBox with what is
	 * passed in. <code>newSelectionStart</code> is the new beginning of the
	 * selection, while <code>newSelectionEnd</code> is the new end of the
	 * selection. Note that the selection that is undone is the selection that
	 * was present when the text changed, not the new selection.
	 */
	public ReplaceTextAction(Action.InitiatingActionContext context, VisualTextBox object, Paragraph newText,
					  int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException {
		super(context, new DocumentNode[] {object}, eventKey);
		// The paragraph is cloned so later edits to the caller's copy cannot change what redo
		// installs.
		this.newText = (Paragraph) newText.clone();
		this.newSelectionStart = newSelectionStart;
		this.newSelectionEnd = newSelectionEnd;
	}

	int newSelectionStart = -1;
	int newSelectionEnd = -1;
	Paragraph newText;
	int oldSelectionStart = -1;
	int oldSelectionEnd = -1;
	Paragraph oldText;

	protected void doWork(Action.ActionContext context) throws Exception {

		VisualTextBox object = (VisualTextBox) getChangedObjects(context)[0];
		// Only the first doWork records the old state; a redo must not overwrite it with the text
		// this action itself installed.
		if (oldText == null) {
			oldText = (Paragraph) object.getTextBox().getParagraph().clone();
			int[] i = object.getSelection();
			// The selection may come back with its ends in either order, so it is normalized to
			// start <= end.
			oldSelectionStart = Math.min(i[0], i[1]);
			oldSelectionEnd = Math.max(i[0], i[1]);
			// If only one end is negative, both ends collapse to the other one, e.g. {-1, 5}
			// becomes 5..5.
			if (oldSelectionStart < 0) {
				oldSelectionStart = oldSelectionEnd;
			}
		}

		// The selection is cleared before the paragraph changes so it never points past the end of
		// shorter text.
		object.setSelection(-1, -1);
		object.getTextBox().setParagraph(newText);
		object.setSelection(newSelectionStart, newSelectionEnd);

		object.setDirty(true);
		object.checkSpelling();

		// The whole text, from 0 to its length, is reported as inserted so the text rules
		// re-examine all of it.
		TextRules.get().textInserted(object, object.getCanvas(), 0, object.getTextLength());
	}

	protected void undoWork(Action.ActionContext context) throws Exception {

		VisualTextBox object = (VisualTextBox) getChangedObjects(context)[0];
		object.setSelection(-1, -1);
		object.getTextBox().setParagraph(oldText);
		object.setSelection(oldSelectionStart, oldSelectionEnd);

		object.setDirty(true);
		object.checkSpelling();

		TextRules.get().textInserted(object, object.getCanvas(), 0, object.getTextLength());
	}

	/**
	 * Keeps the earliest old text and selection, so one undo of a merged run restores the state
	 * from before the first replacement.
	 */
	protected boolean concatenateAfter(Action.ActionContext context, Action earlierAction) {
		ReplaceTextAction r = (ReplaceTextAction) earlierAction;
		oldText = r.oldText;
		oldSelectionStart = r.oldSelectionStart;
		oldSelectionEnd = r.oldSelectionEnd;
		return true;
	}
}
