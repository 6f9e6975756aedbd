package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * An undoable edit of a text box made by typing, deleting or pasting: it replaces the range that
 * was selected when the action was made. Undo puts back a copy of the text box as it was before.
 */
public class VisualTextBoxKeyAction extends Action {

	private static final long serialVersionUID = 1L;

	static final int TYPE_TEXT = 0;
	static final int TYPE_KEY = 1;
	static final int TYPE_ATTRIBUTED_TEXT = 2;
	static final int TYPE_PARAGRAPH = 3;

	final int type;

	/** The selected range the edit replaces. */
	final int start, end;

	/** The characters of the new text, for TYPE_TEXT and TYPE_ATTRIBUTED_TEXT. */
	String text;

	/** The attributes of the new text as runs of {start, end, attribute map}. */
	ArrayList<Object[]> runs;

	Paragraph paragraph;

	int keyCode;
	char keyChar;

	/** The text box as it was before the edit. */
	transient File before;

	/** Replaces the range with attributed text. */
	public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox box, int start, int end,
			AttributedString newText) throws LockedException {
		super(context, new DocumentNode[] { box });
		this.type = TYPE_ATTRIBUTED_TEXT;
		int[] range = range(start, end);
		this.start = range[0];
		this.end = range[1];
		storeAttributedString(newText);
	}

	/** Replaces the range with a paragraph. */
	public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox box, int start, int end,
			Paragraph newText) throws LockedException {
		super(context, new DocumentNode[] { box });
		this.type = TYPE_PARAGRAPH;
		int[] range = range(start, end);
		this.start = range[0];
		this.end = range[1];
		this.paragraph = newText;
	}

	/** Replaces the selection with typed text that takes the given attributes (which may be null). */
	public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox box, String newText,
			AttributeSet attributes) throws LockedException, InvalidKeyActionException {
		super(context, new DocumentNode[] { box });
		if (newText == null || newText.length() == 0)
			throw new InvalidKeyActionException("There is no text to insert.");
		this.type = TYPE_TEXT;
		int[] range = range(box.getSelection()[0], box.getSelection()[1]);
		this.start = range[0];
		this.end = range[1];
		this.text = newText;
		runs = new ArrayList<Object[]>();
		Map<AttributedCharacterIterator.Attribute, Object> map = toTextAttributes(attributes);
		if (!map.isEmpty())
			runs.add(new Object[] { 0, newText.length(), new HashMap<AttributedCharacterIterator.Attribute, Object>(map) });
	}

	/** Applies an editing key (delete, backspace, enter, tab) or a typed character to the selection. */
	public VisualTextBoxKeyAction(InitiatingActionContext context, VisualTextBox box, KeyEvent e,
			AttributeSet attributes) throws LockedException, InvalidKeyActionException {
		super(context, new DocumentNode[] { box });
		this.type = TYPE_KEY;
		int[] range = range(box.getSelection()[0], box.getSelection()[1]);
		this.start = range[0];
		this.end = range[1];
		this.keyCode = e.getKeyCode();
		this.keyChar = e.getKeyChar();
		boolean editingKey = keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE
				|| keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB;
		boolean printable = keyChar != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(keyChar);
		if (!editingKey && !printable)
			throw new InvalidKeyActionException("The key " + KeyEvent.getKeyText(keyCode) + " does not edit text.");
		if (printable && !editingKey) {
			text = String.valueOf(keyChar);
			runs = new ArrayList<Object[]>();
			Map<AttributedCharacterIterator.Attribute, Object> map = toTextAttributes(attributes);
			if (!map.isEmpty())
				runs.add(new Object[] { 0, 1, new HashMap<AttributedCharacterIterator.Attribute, Object>(map) });
		}
	}

	/**
	 * The range {start, end} of a text box selection given as its two ends, in either order; an
	 * end of -1 is a plain caret at the other end.
	 */
	private static int[] range(int s1, int s2) {
		if (s1 == -1 || s2 == -1) {
			int caret = Math.max(s1, s2);
			return new int[] { caret, caret };
		}
		return new int[] { Math.min(s1, s2), Math.max(s1, s2) };
	}

	private void storeAttributedString(AttributedString s) {
		AttributedCharacterIterator i = s.getIterator();
		StringBuilder sb = new StringBuilder();
		for (char c = i.first(); c != AttributedCharacterIterator.DONE; c = i.next())
			sb.append(c);
		text = sb.toString();
		runs = new ArrayList<Object[]>();
		int index = i.getBeginIndex();
		while (index < i.getEndIndex()) {
			i.setIndex(index);
			int limit = i.getRunLimit();
			Map<AttributedCharacterIterator.Attribute, Object> map = i.getAttributes();
			HashMap<AttributedCharacterIterator.Attribute, Object> copy = new HashMap<AttributedCharacterIterator.Attribute, Object>();
			for (Map.Entry<AttributedCharacterIterator.Attribute, Object> entry : map.entrySet()) {
				if (entry.getValue() instanceof Serializable)
					copy.put(entry.getKey(), entry.getValue());
			}
			if (!copy.isEmpty())
				runs.add(new Object[] { index - i.getBeginIndex(), limit - i.getBeginIndex(), copy });
			index = limit;
		}
	}

	@SuppressWarnings("unchecked")
	private AttributedString getAttributedString() {
		AttributedString s = new AttributedString(text);
		if (runs != null && text.length() > 0) {
			for (Object[] run : runs)
				s.addAttributes((Map<AttributedCharacterIterator.Attribute, Object>) run[2], (Integer) run[0],
						(Integer) run[1]);
		}
		return s;
	}

	/** Turns the style attributes of a text editor into font attributes of attributed text. */
	private static Map<AttributedCharacterIterator.Attribute, Object> toTextAttributes(AttributeSet a) {
		Map<AttributedCharacterIterator.Attribute, Object> map = new HashMap<AttributedCharacterIterator.Attribute, Object>();
		if (a == null)
			return map;
		Object family = a.getAttribute(StyleConstants.FontFamily);
		if (family != null)
			map.put(TextAttribute.FAMILY, family.toString());
		Object size = a.getAttribute(StyleConstants.FontSize);
		if (size instanceof Number)
			map.put(TextAttribute.SIZE, new Float(((Number) size).floatValue()));
		Object color = a.getAttribute(StyleConstants.Foreground);
		if (color != null)
			map.put(TextAttribute.FOREGROUND, color);
		if (Boolean.TRUE.equals(a.getAttribute(StyleConstants.Bold)))
			map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		if (Boolean.TRUE.equals(a.getAttribute(StyleConstants.Italic)))
			map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		if (Boolean.TRUE.equals(a.getAttribute(StyleConstants.Underline)))
			map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		return map;
	}

	private VisualTextBox getTextBox(ActionContext context) {
		DocumentNode[] nodes = getChangedObjects(context);
		if (nodes.length == 0 || !(nodes[0] instanceof VisualTextBox))
			throw new IllegalStateException("The text box of this action was not found.");
		return (VisualTextBox) nodes[0];
	}

	protected void doWork(ActionContext context) throws Exception {
		VisualTextBox box = getTextBox(context);
		before = writeObject(box, true);
		// Typing starts the edit first, which clears a placeholder; a redo starts it the same way.
		box.setEditing(true, true);
		int length = box.getTextLength();
		box.setSelection(start, end);
		boolean inserting = type != TYPE_KEY || text != null || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB;
		if (inserting && start != end) {
			// The selected text is removed first, so the new text takes its place.
			box.delete(start, end);
			box.setSelection(start, start);
		}
		switch (type) {
		case TYPE_PARAGRAPH:
			box.insert(paragraph);
			break;
		case TYPE_TEXT:
		case TYPE_ATTRIBUTED_TEXT:
			box.insert(getAttributedString());
			break;
		case TYPE_KEY:
			if (text != null) {
				box.insert(getAttributedString());
			} else if (keyCode == KeyEvent.VK_ENTER) {
				box.insert('\n');
			} else if (keyCode == KeyEvent.VK_TAB) {
				box.insert('\t');
			} else if (start != end) {
				box.delete(start, end);
				box.setSelection(start, start);
			} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
				// the character before the caret
				box.delete();
			} else if (keyCode == KeyEvent.VK_DELETE && start < box.getTextLength()) {
				box.delete(start, start + 1);
			}
			break;
		}
		// The text rules grow the box, and a bubble around it, to show the text, and report the
		// inserted characters so a box that can't grow keeps only what fits.
		TextRules.get().textInserted(box, box.getCanvas(), start, Math.max(0, box.getTextLength() - length + end - start));
	}

	protected void undoWork(ActionContext context) throws Exception {
		VisualTextBox box = getTextBox(context);
		if (before == null)
			throw new IllegalStateException("This action was never done.");
		box.assign(readObject(before));
		box.setSelection(start, end);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Each keystroke stays a step of its own.
		return false;
	}
}
