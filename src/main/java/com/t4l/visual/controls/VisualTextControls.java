/*
 * Handles text editing in the visual text boxes of a canvas panel. It routes mouse, key and
 * input-method events to the text box that leads the selection, turns typing, pasting and
 * input-method commits into undoable VisualTextBoxKeyAction objects, and blinks the caret.
 * Selection and focus listeners track which text box is leading and focused. When that box loses
 * focus, a DeactivateTextBoxAction shrinks it if it is empty or refits its height if it has text.
 * Typed keys are fed through a hidden JTextArea to get their characters, and the resulting actions
 * run on one background thread, each waiting for the previous one. A static list of weak entries
 * lets one timed blinker serve every panel, and each instance registers itself weakly in its
 * editor so get() can find the live ones.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.LockedException;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.FontEditor;
import com.t4l.editor.LinkEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.concurrent.NamedThreadFactory;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.action.InvalidKeyActionException;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.TextRules;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The fields vcp and docEditor are used throughout but not declared here, so they come from
 * VisualComponentControls. Most public operations first resolve the leading selection, unwrapping
 * a scroll pane to its child 0, before acting on a text box.
 */
public class VisualTextControls extends VisualComponentControls {
	
	/**
	 * The panel's selection model, assigned in the constructor. Every leading-selection lookup in
	 * this class reads it.
	 */
	SelectionModel selectionModel;
	/**
	 * Performed when a text box stops being the leading focused box. Its selection after the
	 * action is set to its selection before, so undoing or redoing it leaves the selection as it
	 * was.
	 */
	static class DeactivateTextBoxAction extends AsynchronousAction {
		private static final long serialVersionUID = 2;

		/**
		 * Holds the bounds before doWork; undoWork restores them. It stays null if doWork found no
		 * box.
		 */
		SerializableRectangle2D oldBounds;

		/**
		 * Set only when the box was empty: a snapshot taken with writeObject so that undo can
		 * restore the box's content.
		 */
		File oldText;

		public DeactivateTextBoxAction(InitiatingActionContext c, VisualTextBox vtb) throws LockedException {
			super(c, new DocumentNode[] {vtb});
			setTransparent(true);
			setSelectionAfterAction(getSelectionBeforeAction(c));
		}

		/**
		 * Returning false keeps this action from being merged with any action that follows it.
		 */
		protected boolean concatenateAfter(ActionContext c, Action a) {
			return false;
		}

		protected void doWork(ActionContext c) throws Exception {
			// The changed object may be missing or null, so both the length and the first element
			// are checked before the cast.
			DocumentNode[] changedObjects = getChangedObjects(c, false);
			if (changedObjects.length > 0 && changedObjects[0] != null) {
				VisualTextBox vtb = (VisualTextBox) changedObjects[0];
				oldBounds = new SerializableRectangle2D(vtb.getBoundsWithoutEffects());
				// An empty box is snapshotted and then sized like a freshly built empty
				// VisualTextBox, keeping its old top-left corner. For example, old bounds (100,
				// 50, 300, 200) become (100, 50, w, h), where w and h are the width and height of
				// the new empty box.
				if (vtb.getTextLength() == 0) {
					oldText = writeObject(vtb, true);
					VisualTextBox newText = new VisualTextBox("", true);
					Rectangle2D newBounds = newText.getBoundsWithoutEffects();
					newBounds.setFrame(oldBounds.getX(), oldBounds.getY(), newBounds.getWidth(), newBounds.getHeight());
					vtb.setUnused(true);
					vtb.setBounds(newBounds);
				}
				else {
					// A box with text keeps its width and gets a new height from TextRules. The
					// extra padding comes from the roaming preference, which defaults to 4.
					float width = (float) vtb.getBoundsWithoutEffects().getWidth();
					int extraPadding = PreferenceManager.roaming.getInt("textbox.collapse.padding", 4);
					TextRules.resizeHeight(vtb, width, true, extraPadding);
				}
			}
		}

	
		/**
		 * Content is restored first and the bounds last, so the bounds that remain are the saved
		 * ones.
		 */
		protected void undoWork(ActionContext c) throws Exception {
			DocumentNode[] changedObjects = getChangedObjects(c, false);
			if (oldText != null) {
				VisualTextBox vtb = (VisualTextBox) changedObjects[0];
				vtb.assign(readObject(oldText));
			}
			if (oldBounds != null) {
				VisualTextBox vtb = (VisualTextBox) changedObjects[0];
				vtb.setBounds(oldBounds);
			}
		}

	}
	
	/**
	 * Registered with addChangeListener in the constructor, so it runs after each selection
	 * change.
	 */
	SelectionListener leadingSelectionChangeListener = new SelectionListener() {

		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			updateFocusedTextBox();
		}

	};
	
	/**
	 * Registered with addPreChangeListener, so updateFocusedTextBox also runs before each
	 * selection change.
	 */
	SelectionListener leadingSelectionListener = new SelectionListener() {

		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			updateFocusedTextBox();
		}
	
	};
	
	/**
	 * Whether a box counts as focused depends on the content panel having focus, so any gain or
	 * loss of focus recomputes it.
	 */
	FocusListener vcpFocusListener = new FocusListener() {

		public void focusGained(FocusEvent e) {
			updateFocusedTextBox();
		}

		public void focusLost(FocusEvent e) {
			updateFocusedTextBox();
		}
		
	};
	
	/**
	 * The box that was leading and focused on the last update. A change away from it triggers
	 * deactivation.
	 */
	private VisualTextBox lastLeadingFocusedTextBox = null;
	
	/**
	 * Resolves the leading selection to a text box. A bubble's child 1 is taken first, then a
	 * scroll pane's child 0, so a bubble that holds a scroll pane reaches its text box. The box
	 * counts only while the content panel has focus. The previous box then has its instructional
	 * text turned off and may be deactivated, the new box has it turned on, and every other box
	 * has it turned off.
	 */
	public void updateFocusedTextBox() {
		DocumentNode n = selectionModel.getLeadingSelection();
		VisualTextBox currentLeadingFocusedTextBox = null;
		if (n instanceof VisualBubble) {
			n = n.getChildAt(1);
		}
		if (n instanceof VisualScrollPane) {
			n = n.getChildAt(0);
		}
		// Without panel focus no box is current, so moving focus away from the panel also
		// deactivates the last box.
		if (vcp.getContentPanel().hasFocus() && n instanceof VisualTextBox) {
			currentLeadingFocusedTextBox = (VisualTextBox) n;
		}
		
		DocumentEditor docEditor = vcp.getDocumentEditor();
		Document currentDoc = docEditor == null ? null : docEditor.getDocument();
		ActionManager actionManager = docEditor == null ? null : docEditor.getActionManager();
		// Deactivation needs an editor and an action manager, a previous box that differs from the
		// current one, and a previous box that belongs to the document being edited.
		if (docEditor != null && lastLeadingFocusedTextBox != null && lastLeadingFocusedTextBox != currentLeadingFocusedTextBox && lastLeadingFocusedTextBox.getDocument() == currentDoc && actionManager != null) {
			lastLeadingFocusedTextBox.updateInstructionalText(false);
			// Boxes already marked unused skip the action. The lock check runs first so the action
			// is only built when its locks can be had. Any exception is swallowed so that the rest
			// of the focus update still runs.
			if (!lastLeadingFocusedTextBox.isUnused()) {
				try {
					if (docEditor.getActionManager().areLocksAvailable(-1, DocumentNodeLock.lockProperties(lastLeadingFocusedTextBox))) {
						Action a = new DeactivateTextBoxAction(actionManager.newActionContext(), lastLeadingFocusedTextBox);
						docEditor.getActionManager().perform(a);
					}
				}
				catch (Exception e) {
				}
			}
			vcp.getRepaintable().repaint(lastLeadingFocusedTextBox);
			// Cleared so that the same box is deactivated only once.
			lastLeadingFocusedTextBox = null;
		}
		if (currentLeadingFocusedTextBox != null) {
			currentLeadingFocusedTextBox.updateInstructionalText(true);
			vcp.getRepaintable().repaint(currentLeadingFocusedTextBox);
			lastLeadingFocusedTextBox = currentLeadingFocusedTextBox;
		}
		
		// Repaints only the boxes whose updateInstructionalText call returned true.
		VisualTextBox[] textBoxes = getTextBoxes();
		for (int i = 0; i < textBoxes.length; i++) {
			if (textBoxes[i] != currentLeadingFocusedTextBox) {
				if (textBoxes[i].updateInstructionalText(false)) {
					vcp.getRepaintable().repaint(textBoxes[i]);
				}
			}
		}
		
	}
	
	/**
	 * Collects all text boxes under the canvas, parents before children, by walking the tree
	 * depth-first.
	 */
	public VisualTextBox[] getTextBoxes() {
		Vector<VisualTextBox> list = new Vector<VisualTextBox>();
		getTextBoxes(vcp.getCanvas(), list);
		return list.toArray(new VisualTextBox[list.size()]);
	}
	
	private void getTextBoxes(DocumentNode n, Vector<VisualTextBox> dest) {
		if (n == null) return;
		if (n instanceof VisualTextBox) dest.add((VisualTextBox) n);
		for (int i = 0; i < n.getChildCount(); i++) {
			getTextBoxes(n.getChildAt(i), dest);
		}
	}
	
	/**
	 * An entry for the blinker. Weak references let the static list hold a panel and its selection
	 * model without keeping them alive. showCursor keeps the last blink phase recorded for that
	 * panel.
	 */
	static class Entry {

		WeakReference<VisualCanvasPanel> vcp;
		WeakReference<SelectionModel> model;
		boolean showCursor = false;

		public Entry(VisualCanvasPanel panel) {
			this(panel, panel.getSelectionModel());
		}
		
		public Entry(VisualCanvasPanel panel, SelectionModel selection) {
			vcp = new WeakReference<VisualCanvasPanel>(panel);
			model = new WeakReference<SelectionModel>(selection);
		}

		/**
		 * Returns null once either referent has been collected; the blinker then drops the entry.
		 */
		public Object[] getData() {
			Object panel = vcp.get();
			Object selection = model.get();
			if (panel != null && selection != null) return new Object[] {panel, selection};
			return null;
		}
		
		/**
		 * Two entries are equal when they refer to the same panel and the same selection model,
		 * compared by identity.
		 */
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if ((obj instanceof Entry) == false) return false;
			Entry other = (Entry) obj;
			Object[] data1 = getData();
			Object[] data2 = other.getData();
			if (data1[0] != data2[0]) return false;
			if (data1[1] != data2[1]) return false;
			return true;
		}
		
	}

	/**
	 * Shared by all instances and by the static blinker. Every access below holds its monitor.
	 */
	private static Vector<Entry> models = new Vector<Entry>();
	
	/**
	 * For a table, a first pass prefers a cell text box that is selected, and a second pass
	 * returns the first text box at all. A cell that is a scroll pane is unwrapped to its child 0.
	 * A table with no text box falls through and yields null.
	 */
	protected VisualTextBox getVisualTextBox() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualGroup) {
			return getVisualTextBox((VisualGroup) obj);
		}
		else if (obj instanceof VisualTable) {
			VisualTable t = (VisualTable) obj;
			for (int i = 0; i < t.getChildCount(); i++) {
				VisualMember member = (VisualMember) t.getChildAt(i);
				if (member instanceof VisualScrollPane) member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
				if (member instanceof VisualTextBox && member.isSelected()) return (VisualTextBox) member;
			}
			for (int i = 0; i < t.getChildCount(); i++) {
				VisualMember member = (VisualMember) t.getChildAt(i);
				if (member instanceof VisualScrollPane) member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
				if (member instanceof VisualTextBox) return (VisualTextBox) member;
			}
		}
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox) return (VisualTextBox) obj;
		return null;
	}
	
	/**
	 * Only groups whose "button" value is TRUE are searched. Children are scanned from last to
	 * first, and the first scroll pane or text box found wins; setting i to -1 ends the loop. Any
	 * other group yields null.
	 */
	private static VisualTextBox getVisualTextBox(VisualGroup g) {
		Object obj = null;
		Boolean b = (Boolean) g.getValue("button");
		if (b != null && b.equals(Boolean.TRUE)) {
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				VisualMember m = (VisualMember) g.getChildAt(i);
				if (m instanceof VisualScrollPane || m instanceof VisualTextBox) {
					obj = m;
					i = -1;
				}
			}
		}
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox) return (VisualTextBox) obj;
		return null;
	}

	/**
	 * Connects the AWT input method framework to the current text box. Uncommitted (composed) text
	 * is inserted into the box itself, and composedTextStart and composedTextEnd mark its range so
	 * that the request methods can report committed text without it.
	 */
	class InputMethodHandler implements InputMethodRequests, InputMethodListener, SelectionListener {
		
		/**
		 * A mutable int holder. A null holder means no composed text is present.
		 */
		class Int {
			int value = 0;
			public Int(int i) {
				value = i;
			}
			public Int() { }
		}
		
		/**
		 * Updated only when the leading selection resolves to a text box, so it keeps the last
		 * such box while other members are selected.
		 */
		private VisualTextBox tb = null;
		
		/**
		 * Tries to enter editing first. The event is dropped when there is no box, the box or an
		 * ancestor is locked, or editing could not start.
		 */
		public void caretPositionChanged(InputMethodEvent e) {
			enterEditingModeIfPossible(tb);
			if (tb == null || isLocked(tb) || !tb.isEditing()) return;
			setInputMethodCaretPosition(e);
		}
		
		public void inputMethodTextChanged(InputMethodEvent e) {
			enterEditingModeIfPossible(tb);
			if (tb == null || isLocked(tb) || !tb.isEditing()) return;
			replaceInputMethodText(e);
			setInputMethodCaretPosition(e);
		}
		
		/**
		 * Normalizes the box's selection to an ascending [start, end]. (-1, -1) becomes the whole
		 * text (0, length), a caret (5, -1) becomes (5, 5), and a reversed range (8, 3) becomes
		 * (3, 8).
		 */
		private int[] grabSelection() {
			int[] selection = tb.getSelection();
			if (selection[0] == -1 && selection[1] == -1) {
				selection[0] = 0;
				selection[1] = tb.getTextLength();
			}
			else if (selection[1] == -1) {
				selection[1] = selection[0]; 
			}
			else {
				selection = new int[] { Math.min(selection[0], selection[1]), Math.max(selection[0], selection[1]) };
			}
			return selection;
		}
		
		private AttributedString composedText;
		private String composedTextContent;
		private Int composedTextStart;
		private Int composedTextEnd;
		private AttributedString latestCommittedText;
		
		/**
		 * Removes the composed range from the given box, puts the caret at the range start, clears
		 * all composition state, and refreshes group caches and the display. It does nothing when
		 * no composition is present.
		 */
		public void deleteComposedText(VisualTextBox thisTB) {
			if (composedTextStart != null) {
				int removeOffs = composedTextStart.value;
				thisTB.delete(removeOffs, composedTextEnd.value);
				thisTB.setSelection(removeOffs, removeOffs);
				composedTextEnd = null;
				composedTextStart = null;
				composedText = null;
				composedTextContent = null;
				VisualTextControls.updateGroups(thisTB);
				vcp.getRepaintable().repaint(thisTB);
			}
		}
		
		/**
		 * Every event rebuilds the composition from scratch. The old composed text is deleted. The
		 * first commitCount characters are performed as an undoable key action that replaces the
		 * selection. The remaining characters are inserted directly as composed text. For example,
		 * with text "abcd", commitCount 2 and caret (5, 5), "ab" is committed at 5, the caret
		 * moves to 7, and "cd" is inserted and selected as the range 7..9.
		 */
		private void replaceInputMethodText(InputMethodEvent e) {
			int commitCount = e.getCommittedCharacterCount();
			AttributedCharacterIterator text = e.getText();

			deleteComposedText(tb);
			
			if (text == null) return;
			text.first();

			int committedTextStartIndex = 0;
			int[] selection = grabSelection();

			if (commitCount > 0) {
				committedTextStartIndex = selection[0];

				String textContents = MiscAWT.getString(text);
				// Only attributes that BasicElement supports are kept. They are read at the
				// iterator's first character and applied to the whole string.
				Hashtable<Attribute, Object> attrs = new Hashtable<Attribute, Object>();
				Map<Attribute, Object> map = text.getAttributes();
				Iterator<Attribute> iter = map.keySet().iterator();
				while (iter.hasNext()) {
					Attribute attr = iter.next();
					if (BasicElement.supportsAttribute(attr)) {
						attrs.put(attr, map.get(attr));
					}
				}
				AttributedString newCommittedText = new AttributedString(textContents.substring(0, commitCount), attrs);
				// The iterator is rebuilt from the full content so that later index arithmetic
				// starts at zero.
				text = (new AttributedString(textContents, attrs)).getIterator();
				
				latestCommittedText = newCommittedText;

				try {
					Action action = new VisualTextBoxKeyAction(VisualTextControls.this.docEditor.getActionManager().newActionContext(), tb, selection[0], selection[1], newCommittedText);
					// The hook clears group caches and repaints the box after the action runs.
					action.addActionHook(new RepaintRunnable(tb));
					docEditor.getActionManager().perform(action);
				} catch (LockedException ex) {
					ex.printStackTrace();
				}
				// The caret is placed just after the committed characters so that the composed
				// text goes in after them.
				tb.setSelection(committedTextStartIndex + commitCount, committedTextStartIndex + commitCount);
				
				selection = grabSelection();
			}
			
			// The characters from commitCount to the end form the new composed text. When every
			// character was committed, nothing is inserted.
			int composedTextIndex = commitCount;
			if (composedTextIndex < text.getEndIndex()) {	
				createComposedString(composedTextIndex, text);
				AttributeSet attrSet = (AttributeSet) new SimpleAttributeSet();
				((SimpleAttributeSet) attrSet).addAttribute(StyleConstants.ComposedTextAttribute, composedText);

				// The composed text is inserted at the selection start, and then the inserted
				// range is selected.
				tb.setSelection(selection[0], selection[0]);
				tb.insert(composedText);
				tb.setSelection(selection[0], selection[0] + text.getEndIndex() - composedTextIndex);
				VisualTextControls.updateGroups(tb);
				vcp.getRepaintable().repaint(tb);
				selection = grabSelection();
				// The composed range is derived back from the selection end. For example, an end
				// of 9 with composed length 2 gives a start of 7.
				composedTextStart = new Int(selection[1] - composedTextContent.length());
				composedTextEnd = new Int(selection[1]);
			}
		}
		
		/**
		 * Copies the characters from composedIndex until DONE. The resulting composed string
		 * carries no attributes.
		 */
		private void createComposedString(int composedIndex, AttributedCharacterIterator text) {
			StringBuffer strBuf = new StringBuffer();
			for (char c = text.setIndex(composedIndex); c != AttributedCharacterIterator.DONE; c = text.next()) {
				strBuf.append(c);
			}
			composedTextContent = new String(strBuf);
			composedText = new AttributedString(composedTextContent, new Hashtable<Attribute, Object>());
		}

		/**
		 * Places the selection inside the composed range. It runs from the composition start to
		 * that start plus the caret's insertion index; for example, a start of 7 and index 1 give
		 * (7, 8). Without caret information the selection collapses at the start.
		 */
		private void setInputMethodCaretPosition(InputMethodEvent e) {
			if (composedTextStart != null) {
				int dot1 = composedTextStart.value;
				int dot2 = dot1;
				TextHitInfo caretPos = e.getCaret();
				if (caretPos != null) {
					int index = caretPos.getInsertionIndex();
					dot2 = dot2 + index;
				}
				tb.setSelection(dot1, dot2);
			}
		}

		/**
		 * When the selection moves to a different text box, the old box's composition is deleted
		 * so that uncommitted text does not stay behind as real text.
		 */
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			VisualTextBox oldTB = tb;
			Object obj = selectionModel.getLeadingSelection();
			if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
			if (obj instanceof VisualTextBox) tb = (VisualTextBox) obj;
			if (oldTB != tb) {
				if (oldTB != null) deleteComposedText(oldTB);
			}
		}
		
		/**
		 * Maps the caret to an offset in committed text. With a composition at 7..9, a caret at 3
		 * returns 3, a caret at 8 returns 7, and a caret at 12 returns 10.
		 */
		public int getInsertPositionOffset() {
			if (tb == null) return 0;
			int composedStartIndex = 0;
			int composedEndIndex = 0;
			if (composedTextStart != null) {
				composedStartIndex = composedTextStart.value;
				composedEndIndex = composedTextEnd.value;
			}
			int caretIndex = grabSelection()[0];
			if (caretIndex < composedStartIndex) return caretIndex;
			if (caretIndex < composedEndIndex) return composedStartIndex;
			return caretIndex - (composedEndIndex - composedStartIndex);
		}
		
		/**
		 * Converts the box's text location to panel coordinates with transformToScreen, rounds
		 * each corner by adding .5 and truncating, and then converts both corners to screen
		 * coordinates. The rectangle built from p1 and grown by p2 spans both corners.
		 */
		public Rectangle getTextLocation(TextHitInfo hit) {
			if (tb == null) return new Rectangle(0, 0, 0, 0);
			Rectangle2D r = vcp.transformToScreen(tb.getTextLocation(hit));
			Point p1 = new Point((int) (r.getX() + .5), (int) (r.getY() + .5));
			Point p2 = new Point((int) (r.getX() + r.getWidth() + .5), (int) (r.getY() + r.getHeight() + .5));
			SwingUtilities.convertPointToScreen(p1, vcp.getContentPanel());
			SwingUtilities.convertPointToScreen(p2, vcp.getContentPanel());
			Rectangle r2 = new Rectangle(p1);
			r2.add(p2);
			return r2;
		}

		/**
		 * Runs the reverse path: from screen to content panel, then to abstract canvas
		 * coordinates, then to a hit in the box.
		 */
		public TextHitInfo getLocationOffset(int x, int y) {
			if (tb == null) return TextHitInfo.beforeOffset(0);
			Point p = new Point(x, y);
			SwingUtilities.convertPointFromScreen(p, vcp.getContentPanel()); 
			Point2D p2 = vcp.transformToAbstract(p);
			return tb.getTextHitInfo(p2);
		}

		/**
		 * Subtracts the composed text length, because that text is physically inside the box.
		 */
		public int getCommittedTextLength() {
			if (tb == null) return 0;
			int length = tb.getTextLength();
			if (composedTextContent != null) length -= composedTextContent.length();
			return length;
		}

		/**
		 * Maps committed-text indices onto the raw text by skipping the composed range. For the
		 * raw text "abcXYdef" with XY composed at 3..5, begin 1 and end 5 give "bc" + "de" =
		 * "bcde". A range starting at or after 3 is shifted by 2. Any exception is logged and the
		 * empty string is returned. The result never carries attributes.
		 */
		public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, Attribute[] attributes) {
			if (tb == null) return (new AttributedString("")).getIterator(attributes);
			int composedStartIndex = 0;
			int composedEndIndex = 0;
			if (composedTextStart != null) {
				composedStartIndex = composedTextStart.value;
				composedEndIndex = composedTextEnd.value;
			}

			String committed = "";
			try {
				// the text still contains the composed string, which has to be skipped
				String s = tb.getText();
				if (beginIndex < composedStartIndex) {
					if (endIndex <= composedStartIndex) {
						committed = s.substring(beginIndex, endIndex);
					}
					else {
						int firstPartLength = composedStartIndex - beginIndex;
						committed = s.substring(beginIndex, beginIndex + firstPartLength) + s.substring(composedEndIndex, composedEndIndex + endIndex - beginIndex - firstPartLength);
					}
				}
				else {
					committed = s.substring(beginIndex + (composedEndIndex - composedStartIndex), endIndex + (composedEndIndex - composedStartIndex));
				}
			}
			catch (Exception e) {
				ErrorManager.println(e);
			}
			return (new AttributedString(committed)).getIterator();
		}
		
		/**
		 * Removes the current composition from the box before returning the last committed text.
		 */
		public AttributedCharacterIterator cancelLatestCommittedText(Attribute[] attributes) {
			if (tb == null) return (new AttributedString("")).getIterator();
			deleteComposedText(tb);
			
			// Returns the last text committed in this handler, or null when no text has been
			// committed yet.
			return latestCommittedText == null ? null : latestCommittedText.getIterator();

		}
		
		/**
		 * The iterator runs over the normalized selection, so (-1, -1) yields the whole text.
		 */
		public AttributedCharacterIterator getSelectedText(Attribute[] attributes) {
			if (tb == null) return (new AttributedString("")).getIterator(attributes);
			int[] selection = grabSelection();
			AttributedString s = tb.getAttributedString();
			return s.getIterator(attributes, selection[0], selection[1]);
		}

	}
	
	/**
	 * The constructor schedules this every 500 ms. Under the models lock it removes collected
	 * entries. For each visible panel it resolves the leading box through button groups and scroll
	 * panes. When that box is editing with a collapsed caret, either (n, -1) or (n, n) with n not
	 * -1, it toggles the caret.
	 */
	private static Runnable blinker = new Runnable() {
		public String toString() { return "blinker"; }
		public void run() {
			if (models == null) return;
			synchronized (models) {
				Iterator<Entry> iter = models.iterator();
				while (iter.hasNext()) {
					Entry e = iter.next();
					Object[] d = e.getData();
					if (d == null) {
						iter.remove();
					}
					else {
						VisualCanvasPanel vcp = (VisualCanvasPanel) d[0];
						SelectionModel selectionModel = (SelectionModel) d[1];
						DocumentNode leading = selectionModel.getLeadingSelection();
						VisualGroup group = null;
						if (leading instanceof VisualGroup) {
							if (((VisualGroup) leading).isButton()) {
								group = (VisualGroup) leading;
								leading = getVisualTextBox((VisualGroup) leading);
							}
						}
						if (leading instanceof VisualScrollPane) {
							leading = leading.getChildAt(0);
						}
						if (leading instanceof VisualTextBox && ((JComponent) d[0]).isVisible()) {
							VisualTextBox textBox = (VisualTextBox) leading;
							if (textBox.isEditing()) {
								int[] selection = textBox.getSelection();
								if (selection[0] != -1 && selection[1] == -1 || selection[0] == selection[1] && selection[0] != -1) {
									long time = System.currentTimeMillis();
									// The phase is true in the second half of each wall-clock
									// second. For example, time 12345678 gives 678 % 1000 > 500,
									// which is true. The box receives the phase recorded for the
									// entry before that entry stores the new one.
									boolean showCursor = ((time % 1000) > 500);
									if (showCursor != e.showCursor) {
										textBox.drawCursor = e.showCursor;
										e.showCursor = showCursor;
										// A button group draws from a cached image, so that cache
										// is cleared before repainting or the caret change would
										// not show.
										if (group != null) {
											group.clearCachedImage();
											vcp.getRepaintable().repaint(group);
										}
										else vcp.getRepaintable().repaint(textBox);
									}
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Serves as the input method requests object, the input method listener, and a selection
	 * listener at once.
	 */
	InputMethodHandler inputMethodHandler = new InputMethodHandler();

	/**
	 * Input-method wiring is skipped when OSTricks.usingOSX102 is set. Selection and focus
	 * listeners are always attached, and the panel is added to the blinker's list.
	 */
	public VisualTextControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
		BackgroundRunnableScheduler.scheduleTimedRunnable(blinker, 500);
		selectionModel = vcp.getSelectionModel();
		if (!OSTricks.usingOSX102) {
			vcp.setContentInputMethodRequests(inputMethodHandler);
			vcp.getContentPanel().addInputMethodListener(inputMethodHandler);
			selectionModel.addChangeListener(inputMethodHandler);
		}
		selectionModel.addPreChangeListener(leadingSelectionListener);
		selectionModel.addChangeListener(leadingSelectionChangeListener);
		vcp.getContentPanel().addFocusListener(vcpFocusListener);
		
		synchronized (models) {
			models.add(new Entry(vcp));
		}
		// The per-editor list of weak references is stored under "textControlsList" and created on
		// first use.
		Vector<WeakReference<VisualTextControls>> v = (Vector<WeakReference<VisualTextControls>>) docEditor.get("textControlsList", null);
		if (v == null) {
			v = new Vector<WeakReference<VisualTextControls>>();
			docEditor.set("textControlsList", v);
		}
		v.add(new WeakReference<VisualTextControls>(this));
	}
	
	/**
	 * Returns the live instances registered for the editor, skipping collected references. It
	 * returns an empty array when the editor is null or has no list.
	 */
	public static VisualTextControls[] get(DocumentEditor docEditor) {
		if (docEditor == null) return new VisualTextControls[0];
		Vector<WeakReference<VisualTextControls>> v = (Vector<WeakReference<VisualTextControls>>) docEditor.get("textControlsList", null);
		if (v == null) return new VisualTextControls[0];
		Vector<VisualTextControls> list = new Vector<VisualTextControls>();
		for (WeakReference<VisualTextControls> ref: v) {
			VisualTextControls c = ref.get();
			if (c != null) list.add(c);
		}
		return list.toArray(new VisualTextControls[list.size()]);
	}
	
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
		
	}
	
	/**
	 * A shared I-beam cursor returned by getCursor.
	 */
	public static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
	
	/**
	 * Applies only when the leading selection is itself a text box, not a scroll pane, that is
	 * editing and contains the point.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing() && ((VisualTextBox) obj).contains(p)) {
			return textCursor;
		}
		return null;
	}

	/**
	 * Found lazily in keyEvent among the panel's controls, so that keys can be consumed while a
	 * transform drag is in progress.
	 */
	VisualTransformControls transformControls;
	
	/**
	 * Works on a copy of p. Only selectable text boxes outside any VisualNetcast are handled. When
	 * the event is consumed, the selection becomes the chain from the box up to, but not
	 * including, the canvas, with the box leading. For a box in a scroll pane in a group, the
	 * array is [box, pane, group].
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (p != null) p = (Point2D) p.clone();
		boolean consumed = false;
		if (!(m instanceof VisualTextBox)) return false;
		if (m.isDescendantOf(VisualNetcast.class)) return false;
		if (!vcp.isVisualComponentSelectable(m)) return false;
		VisualTextBox t = (VisualTextBox) m;
		if (t != null) {
			if (e instanceof MouseEvent) {
				MouseEvent mouse = (MouseEvent) e;

				if (mouseEvent(mouse, t, p)) consumed = true;

			}
			else if (e instanceof KeyEvent) {
				// An unselected nested box yields the key when its top-level ancestor already
				// contains a selected text box.
				if (!t.isSelected() && t.getParent() instanceof VisualMember) {
					VisualMember topMember = t; 
					while (topMember.getParent() instanceof VisualMember) {
						topMember = (VisualMember) topMember.getParent();
					}
					if (containsSelectedTextBox(topMember)) return false;
				}

				// Another box inside a top-level member wins if it is editing, or if it is
				// selected (or its parent is) while this box is not.
				VisualCanvas vc = vcp.getCanvas();
				for (int i = 0; i < vc.getChildCount(); i++) {
					VisualMember child = (VisualMember) vc.getChildAt(i);
					VisualTextBox innerBox = findInnerSelectedTextBox(child);
					boolean innerSelected = (innerBox != null) && (innerBox.isSelected() || innerBox.getParent().isSelected());
					if (innerBox != t && innerBox != null && (innerBox.isEditing() || (innerSelected && !t.isSelected()))) {
						// text boxes selected or edited inside other members take precedence
						return false;
					}
				}
				KeyEvent key = (KeyEvent) e;
				// Keys with an undefined character while mouse button 1 is held are not handled,
				// and Tab inside a table is left for the table.
				if (key.getKeyChar() == KeyEvent.CHAR_UNDEFINED && (key.getModifiersEx() & KeyEvent.BUTTON1_DOWN_MASK) > 0) return false;
				if (t.isDescendantOf(VisualTable.class) && key.getKeyCode() == KeyEvent.VK_TAB) return false;
				
				// The key is handled only if the box or one of its member ancestors is selected.
				boolean isChildOfSelectedMember = t.isSelected();
				VisualMember member = t;
				while (!isChildOfSelectedMember && member.getParent() instanceof VisualMember) {
					member = (VisualMember) member.getParent();
					isChildOfSelectedMember = member.isSelected();
				}
				
				if (isChildOfSelectedMember) {
					KeyResponse response = keyEvent(key, t);
					// ConsumeAndEdit adds the box to the selection and enters editing. Consume
					// only marks the event as used.
					if (KeyResponse.ConsumeAndEdit.equals(response)) {
						vcp.getSelectionModel().addObject(t);
						enterEditingModeIfPossible(t);
						consumed = true;
					}
					else if (KeyResponse.Consume.equals(response)) consumed = true;
				}
			}
		}
		if (consumed) {
			SelectionModel selection = vcp.getSelectionModel();
			// get depth
			int levels = 0;
			DocumentNode node = t;
			while (!(node instanceof VisualCanvas)) {
				node = node.getParent();
				levels++;
			}
			DocumentNode[] array = new DocumentNode[levels];
			levels = 0;
			node = t;
			while (!(node instanceof VisualCanvas)) {
				array[levels] = node;
				levels++;
				node = node.getParent();
			}
			selection.setSelection(array);
			selection.setLeadingSelection(t);
		}
		return consumed;
	}
	
	/**
	 * Searches depth-first, children from last to first. A scroll pane yields its text box when
	 * either the pane or the box is selected.
	 */
	private VisualTextBox findInnerSelectedTextBox(VisualMember m) {
		if (m instanceof VisualTextBox && ((VisualTextBox) m).isSelected()) return (VisualTextBox) m;
		if (m instanceof VisualScrollPane) {
			VisualMember m2 = (VisualMember) m.getChildAt(0);
			if (m2 instanceof VisualTextBox && (m2.isSelected() || m.isSelected())) return (VisualTextBox) m2;
		}
		for (int i = m.getChildCount() - 1; i >= 0; i--) {
			VisualMember t = (VisualMember) m.getChildAt(i);
			VisualTextBox b = findInnerSelectedTextBox(t);
			if (b != null) return b;
		}
		return null;
	}
	
	/**
	 * Does not descend into text boxes; a text box counts only when it is selected itself.
	 */
	private boolean containsSelectedTextBox(VisualMember m) {
		for (int i = 0; i < m.getChildCount(); i++) {
			VisualMember t = (VisualMember) m.getChildAt(i);
			if (t instanceof VisualTextBox) {
				if (t.isSelected()) return true;
			}
			else if (containsSelectedTextBox(t)) return true;
		}
		return false;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}
	
	/**
	 * Walks up through member ancestors. Any locked member makes the box locked.
	 */
	private boolean isLocked(VisualMember m) {
		while (m != null) {
			if (m.isLocked()) return true;
			if (m.getParent() instanceof VisualMember) m = (VisualMember) m.getParent();
			else m = null;
		}
		return false;
	}
	
	/**
	 * Refreshes the fill, link and font editors for the resolved text box. It does nothing when
	 * none resolves.
	 */
	protected void updateEditors() {
		VisualTextBox t = getVisualTextBox();
		if (t == null) return;
		Paint p = getFill(t);
		FillableEditor.recordPaint(p, vcp);
		FillableEditor.updateComponents(docEditor);

		Editor[] editors = vcp.getApplicationFrame().getInspector().getEditorInspectorSheet().getEditors(LinkEditor.class);
		for (int i = 0; i < editors.length; i++) {
			editors[i].updateComponents();
		}
		FontEditor.update(docEditor);
	}
	
	/**
	 * Clears the cached image of every group from m up to the root, so that changed text is drawn
	 * in all enclosing groups.
	 */
	protected static void updateGroups(VisualMember m) {
		if (m instanceof VisualGroup) ((VisualGroup) m).clearCachedImage();
		Object obj = m.getParent();
		if (obj instanceof VisualMember) updateGroups((VisualMember) obj);
	}

	/**
	 * Accepts a box only when its container is the canvas, a table or a button group, after
	 * skipping a scroll pane or text bubble. The point is mapped to the box's own space by
	 * inverting and concatenating each ancestor's transform, so the topmost ancestor's inverse
	 * acts first, and then inverting the box's transform. If a transform cannot be inverted, the
	 * points keep the values reached so far.
	 */
	public boolean mouseEvent(MouseEvent e, VisualTextBox t, Point2D p) {
		if (isLocked(t)) return false;
		VisualComponent c = (VisualComponent) t.getParent();
		
		VisualScrollPane scrollParent = null;
		VisualTextBubble textBubbleParent = null;

		if (c instanceof VisualScrollPane) scrollParent = (VisualScrollPane) c;
		else if (c instanceof VisualTextBubble) textBubbleParent = (VisualTextBubble) c;
		
		if (c instanceof VisualScrollPane || c instanceof VisualTextBubble) c = (VisualComponent) c.getParent();
		if (c instanceof VisualGroup && !((VisualGroup) c).isButton()) return false;
		if (!(c instanceof VisualCanvas || c instanceof VisualTable || c instanceof VisualGroup)) return false;

		Point2D pointInCanvasSpace = p;
		Point2D pointInScrollpaneSpace = pointInCanvasSpace;
		Point2D pointInTextBubbleSpace = pointInCanvasSpace;
		Point2D pointInTextboxSpace = pointInCanvasSpace;

		try {

			DocumentNode parentOfTextbox = null;
			if (scrollParent != null) {
				parentOfTextbox = scrollParent;
			}
			else if (textBubbleParent != null) {
				parentOfTextbox = textBubbleParent;
			}
			else {
				parentOfTextbox = c;
			}

			AffineTransform canvasSpaceToParentSpace = new AffineTransform();
			for (DocumentNode child = parentOfTextbox; child instanceof VisualMember; child = child.getParent()) {
				AffineTransform parentSpaceToChildSpace = ((VisualMember) child).getTransform().createInverse();
				canvasSpaceToParentSpace.concatenate(parentSpaceToChildSpace);
			}
			Point2D pointInParentSpace = canvasSpaceToParentSpace.transform(pointInCanvasSpace, null);
			if (scrollParent != null) {
				pointInScrollpaneSpace = pointInParentSpace;
			}

			AffineTransform textboxSpaceToParentSpace = t.getTransform();
			AffineTransform parentSpaceToTextboxSpace = textboxSpaceToParentSpace.createInverse();
			pointInTextboxSpace = parentSpaceToTextboxSpace.transform(pointInParentSpace, null);

		}
		catch (NoninvertibleTransformException ex) {
			ex.printStackTrace();
		}

		// A press inside the pane, bubble or box is handled as follows. A double-click on a box
		// that is not editing tries to enter editing and refreshes the inspector sheet. A press
		// while editing goes to the box. A press outside ends editing.
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			if ((scrollParent != null && scrollParent.getBounds(false, true).contains(pointInScrollpaneSpace)) || (textBubbleParent != null && textBubbleParent.contains(pointInTextBubbleSpace)) || (scrollParent == null && textBubbleParent == null && t.getBounds(false, true).contains(pointInTextboxSpace))) {

				if (!t.isEditing() && e.getClickCount() > 1) {
					boolean enterEdited = enterEditingModeIfPossible(t);
					if (enterEdited) {
						((ApplicationFrame) docEditor.getRootFrame()).getInspector().updateSheet();
					}
				}
				else {
					if (t.isEditing()) {
						if (t.handleMouseEvent(e, pointInTextboxSpace)) {
							updateGroups(t);
							updateEditors();
							docEditor.getRepaintable().repaint(new Object[] { t });
						}
					}
				}

				if (t.isEditing()) {
					updateEditors();
					return true;
				}
			}
			else {
				vcp.getApplicationFrame().setTextBoxEditing(t, false);
				docEditor.getRepaintable().repaint(new Object[] { t });
			}
		}
		else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			if (t.isEditing()) {
				if (t.handleMouseEvent(e, pointInTextboxSpace)) {
					updateGroups(t);
					updateEditors();
					docEditor.getRepaintable().repaint(new Object[] { t });
				}
				return true;
			}
		}
		// Other events are consumed only when the box is editing and contains the point.
		return t.isEditing() && t.contains(pointInTextboxSpace);
	}
	
	/**
	 * A caret change collapses the selection to the insertion index, written as (index, -1). A
	 * text change only refreshes the display. Unknown IDs are reported and return false.
	 */
	public boolean inputMethod(InputMethodEvent event, VisualTextBox t) {
		if (event.getID() == InputMethodEvent.CARET_POSITION_CHANGED) {
			TextHitInfo hit = event.getCaret();
			event.consume();
			if (hit != null) {
				int index = hit.getInsertionIndex();
				t.setSelection(index, -1);
			}
			updateGroups(t);
			docEditor.getRepaintable().repaint(new Object[] { t });
			return true;
		}
		else if (event.getID() == InputMethodEvent.INPUT_METHOD_TEXT_CHANGED) {
			updateGroups(t);
			docEditor.getRepaintable().repaint(new Object[] { t });
			return true;
		}
		else {
			System.out.println("WARNING: Unrecognized InputMethodListener ID: " + event.getID());
		}
		return false;
	}

	private Paint getFill(VisualTextBox t) {
		return t.getFill();
	}

	/**
	 * The ID of the last key action performed. Each background job waits for it so that key
	 * actions are applied in order.
	 */
	protected String lastKeyActionID = null;

	/**
	 * Consume swallows the key, Ignore leaves it unhandled, and ConsumeAndEdit also selects the
	 * box and enters editing.
	 */
	enum KeyResponse {Consume, Ignore, ConsumeAndEdit};

	/**
	 * Overrides processKeyEvent as public so that key events can be fed to the text area directly.
	 */
	private static class MyTextArea extends JTextArea {
		private static final long serialVersionUID = 1;
		
		public MyTextArea() {
			super();
		}

		public void processKeyEvent(KeyEvent e) {
			super.processKeyEvent(e);
		}
	}

	/**
	 * A hidden text area used to turn key events into the characters they insert. It is emptied
	 * after each use.
	 */
	MyTextArea textArea = new MyTextArea();

	/**
	 * Keys are split three ways. Home, End and the arrow keys go to processSpecialKey when pressed
	 * without modifiers while editing. Backspace and Delete act only on a plain KEY_PRESSED. Other
	 * keys are fed to the text area, and any text it gains is committed. The commit runs
	 * asynchronously, and ConsumeAndEdit is returned once the job is queued.
	 */
	protected KeyResponse keyEvent(KeyEvent e, final VisualTextBox t) {
		if (isLocked(t)) return KeyResponse.Ignore;
		
		if (transformControls == null) {
			VisualComponentControls[] array = vcp.getVisualComponentControls();
			for (int i = 0; i < array.length; i++) {
				if (array[i] instanceof VisualTransformControls) transformControls = (VisualTransformControls) array[i];
			}
		}
		// While a transform drag is in progress, every key is swallowed.
		if (transformControls != null && transformControls.isDragging()) {
			return KeyResponse.Consume;
		}

		boolean shouldMakeEvent = false;
		String newText = null;

		if (!(e.getKeyCode() == KeyEvent.VK_HOME || e.getKeyCode() == KeyEvent.VK_END || e.getKeyCode() == KeyEvent.VK_UP ||
						e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT)) {
			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE) {
				// Releases, typed events and modified presses of Backspace or Delete are consumed
				// without acting.
				if (e.getID() != KeyEvent.KEY_PRESSED || e.getModifiers() != 0) return KeyResponse.Consume;
				if (t.isEditing()) shouldMakeEvent = true;
			}
			else {
				boolean process = true;
				// Meta shortcuts on the Mac, Ctrl shortcuts, and Page Up or Page Down are left out
				// of text input.
				if (OSTricks.usingMac && (e.getModifiers() & KeyEvent.META_MASK) > 0) process = false;
				else if ((e.getModifiers() & KeyEvent.CTRL_MASK) > 0) process = false;

				if (e.getKeyCode() == KeyEvent.VK_PAGE_UP || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) process = false;

				if (process) {
					KeyEvent textAreaEvent = new KeyEvent(textArea, e.getID(),
					                                      e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());

					textArea.processKeyEvent(textAreaEvent);

					if (textArea.getText().length() > 0) {
						newText = textArea.getText();
						textArea.setText("");
						shouldMakeEvent = true;
					}
				}
			}
			if (shouldMakeEvent) {
				// turn the key into a VisualTextBoxKeyAction
				final String fNewText = newText;
				final KeyEvent fKeyEvent = e;

				if (enterEditingModeIfPossible(t)) {
					// Runs on the single key thread. It waits for the previous key action, builds
					// default attributes from the editor (Arial, 18, not bold, not italic, no
					// underline, unless the editor holds other values) plus the recorded fill
					// color, and performs either a text action or a key action with the
					// caretVisible hook.
					keyEventExecutor.execute(new Runnable() {
							public void run() {
								String lastActionID = lastKeyActionID;
								docEditor.getActionManager().waitForAction(lastActionID);
								t.getCurrentTransactionID();
								SimpleAttributeSet attributes = new SimpleAttributeSet();
								attributes.addAttribute(StyleConstants.FontFamily, docEditor.get("fontFamily", "Arial"));
								attributes.addAttribute(StyleConstants.FontSize, docEditor.get("fontSize", new Float(18)));
								HasOptionalFill hof = FillableEditor.getRecordedPaint(vcp);
								if (hof.isFillActive() && (hof.getFill() instanceof Color)) {
									Color c = (Color) hof.getFill();
									attributes.addAttribute(StyleConstants.Foreground, c);
								}
								attributes.addAttribute(StyleConstants.Italic, docEditor.get("italic", Boolean.FALSE));
								attributes.addAttribute(StyleConstants.Underline, docEditor.get("underline", Boolean.FALSE));
								attributes.addAttribute(StyleConstants.Bold, docEditor.get("bold", Boolean.FALSE));

								try {
									VisualTextBoxKeyAction keyAction;
									if (fNewText != null) {
										keyAction = new VisualTextBoxKeyAction(VisualTextControls.this.docEditor.getActionManager().newActionContext(), t, fNewText, attributes);
									}
									else {
										keyAction = new VisualTextBoxKeyAction(VisualTextControls.this.docEditor.getActionManager().newActionContext(), t, fKeyEvent, attributes);
									}
									keyAction.addActionHook(caretVisible);
									docEditor.getActionManager().perform(keyAction);
									lastKeyActionID = keyAction.getActionID();
								}
								catch (LockedException lockedEx) {
									lockedEx.printStackTrace();
								}
								catch (InvalidKeyActionException invalidEx) {
									ErrorManager.println(invalidEx);
								}
							}
						});
					return KeyResponse.ConsumeAndEdit;
				}
			}
			// Non-navigation keys that produced no action are left unhandled.
			return KeyResponse.Ignore;
		}
		
		if (t.isEditing()) {
			if (e.getID() == KeyEvent.KEY_PRESSED && e.getModifiers() == 0) {
				t.processSpecialKey(e.getKeyCode(), e.isShiftDown());
				updateEditors();
				updateGroups(t);
				docEditor.getRepaintable().repaint(new Object[] { t });
				guaranteeCaretIsVisible();
				return KeyResponse.ConsumeAndEdit;
			}
			// Navigation keys that are released or pressed with modifiers are swallowed while
			// editing.
			return KeyResponse.Consume;
		}
		
		return KeyResponse.Ignore;
	}

	/**
	 * A single thread keeps keystroke jobs in the order they were submitted.
	 */
	Executor keyEventExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("VisualTextControls"));

	/**
	 * Used as an action hook that may run off the event thread. It reposts itself to the event
	 * dispatch thread before scrolling.
	 */
	protected Runnable caretVisible = new Runnable() {
		public void run() {
			// Don't know if this is the first possible time that it'll be ready to do
			// accurate calculations or not.
			if (SwingUtilities.isEventDispatchThread()) guaranteeCaretIsVisible();
			else SwingUtilities.invokeLater(this);
		}
	};
	
	/**
	 * Scrolls the enclosing scroll pane so that the caret is visible. When the caret height plus
	 * the top and bottom insets fits in the pane, the target grows by those insets and 1 unit on
	 * each side. For example, a caret at y 40 with height 14, insets of 5, and a pane height of
	 * 100 gives y 34 and height 26.
	 */
	protected void guaranteeCaretIsVisible() {

		Object lead = selectionModel.getLeadingSelection();
		VisualScrollPane scrollPane = null;
		if (lead instanceof VisualScrollPane) {
				scrollPane = (VisualScrollPane) lead;
				lead = ((VisualScrollPane) lead).getChildAt(0);
		}
		Insets contentInsets = new Insets(0, 0, 0, 0);
		if (lead instanceof VisualTextBox && ((VisualTextBox)lead).getParent() instanceof VisualScrollPane) {
			VisualTextBox textBox = (VisualTextBox) lead;
			scrollPane = (VisualScrollPane)textBox.getParent();
			contentInsets = textBox.getInsets();
		}
		
		if (lead instanceof VisualTextBox && scrollPane != null) {
			VisualTextBox t = (VisualTextBox) lead;
			if (t.isEditing()) {
				Shape shape = t.getCaretShape();
				Rectangle2D caretBounds = MiscAWT.getBounds(shape, null, null);
				if (caretBounds.getHeight() + contentInsets.top + contentInsets.bottom < scrollPane.getHeight()) {
					caretBounds.setFrame(caretBounds.getX(), caretBounds.getY() - contentInsets.top - 1, caretBounds.getWidth(), caretBounds.getHeight() + contentInsets.top + contentInsets.bottom + 2);
				}
				if (shape != null) {
					scrollPane.scrollTo(caretBounds);
				}
			}
		}
	}
	
	/**
	 * Copies the ordered range as a Paragraph slice. It returns true whenever an editing box
	 * leads, even with nothing selected.
	 */
	public boolean copySelection() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing()) {
			VisualTextBox t = (VisualTextBox) obj;
			int[] selection = t.getSelection();
			if (selection[0] != -1 && selection[1] != -1 && selection[0] != selection[1]) {
				int min = Math.min(selection[0], selection[1]);
				int max = Math.max(selection[0], selection[1]);
				Paragraph p = new Paragraph(t.getTextBox().getParagraph(), min, max);
				ClipboardManager.setClipboardContents(p);
			}
			return true;
		}
		return false;	
	}
	
	/**
	 * Runs the superclass deletion first. For an editing box it then simulates a plain Delete
	 * press through keyEvent, which queues the deletion on the key thread.
	 */
	public boolean deleteSelection() {
		super.deleteSelection();
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing()) {
			VisualTextBox t = (VisualTextBox) obj;
			if (t.isEditing()) {
				keyEvent(new KeyEvent(vcp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, '?'), t);
				return true;
			}
		}
		return false;
	}

	/**
	 * With a caret only, editing ends. With a range, the selection collapses to its first recorded
	 * end.
	 */
	public boolean unselect() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing()) {
			VisualTextBox t = (VisualTextBox) obj;
			if (t.isEditing()) {
				int[] selection = t.getSelection();
				if (selection[0] == -1 || selection[1] == -1) vcp.getApplicationFrame().setTextBoxEditing(t, false);
				else t.setSelection(selection[0], -1);
				vcp.repaint();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Selects from 0 to the text length and refreshes the group caches and editors.
	 */
	public boolean selectAll() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing()) {
			VisualTextBox t = (VisualTextBox) obj;
			if (t.isEditing()) {
				String text = MiscAWT.getString(t.getAttributedString());
				t.setSelection(0, text.length());
				updateGroups(t);
				updateEditors();
			}
			vcp.repaint();
			return true;
		}
		return false;
	}

	/**
	 * Copies like copySelection, then performs a Delete key action with null attributes directly
	 * on the calling thread. Lock and invalid-key errors are ignored.
	 */
	public boolean cutSelection() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing()) {
			VisualTextBox t = (VisualTextBox) obj;
			int[] selection = t.getSelection();
			if (selection[0] != -1 && selection[1] != -1 && selection[0] != selection[1]) {
				int min = Math.min(selection[0], selection[1]);
				int max = Math.max(selection[0], selection[1]);
				Paragraph p = new Paragraph(t.getTextBox().getParagraph(), min, max);
				ClipboardManager.setClipboardContents(p);
				
				try {
					docEditor.getActionManager().perform(new VisualTextBoxKeyAction(docEditor.getActionManager().newActionContext(), t, new KeyEvent(vcp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, ' '), null));
				}
				catch (LockedException lockedEx) {}
				catch (InvalidKeyActionException invalidEx) {}
			}
			return true;
		}
		return false;	
	}

	/**
	 * Requests clipboard flavors in the order given. A plain String is wrapped as an
	 * AttributedString, and a Paragraph or AttributedString then replaces the current selection.
	 * It returns false when not editing, for other content types, or when the action is locked.
	 */
	public boolean pasteFromClipboard() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
		Object p = ClipboardManager.getClipboardContents(new String[] {"java object", "styled text", "plain text"});
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing()) {
			if (p instanceof String) p = new AttributedString((String) p, new Hashtable<Attribute,Object>());
			if (p instanceof Paragraph) {
				VisualTextBox t = (VisualTextBox) obj;
				int[] selection = t.getSelection();
				try {
					Action action = new VisualTextBoxKeyAction(docEditor.getActionManager().newActionContext(), t, selection[0], selection[1], (Paragraph) p);
					docEditor.getActionManager().perform(action);
					return true;
				}
				catch (LockedException e) { }
			}
			else if (p instanceof AttributedString) {
				VisualTextBox t = (VisualTextBox) obj;
				int[] selection = t.getSelection();
				try {
					Action action = new VisualTextBoxKeyAction(docEditor.getActionManager().newActionContext(), t, selection[0], selection[1], (AttributedString) p);
					docEditor.getActionManager().perform(action);
					return true;
				}
				catch (LockedException e) { }
			}
		}
		return false;
	}
	
	
	/**
	 * Returns false for a null or locked box; otherwise the application frame decides whether
	 * editing starts.
	 */
	private boolean enterEditingModeIfPossible(VisualTextBox tb) {
		if (tb == null || isLocked(tb)) return false;
		if (vcp.getApplicationFrame().setTextBoxEditing(tb, true)) return true;
		return false;
	}
	
	/**
	 * An action hook that refreshes group caches and repaints its member after an input method
	 * commit.
	 */
	class RepaintRunnable implements Runnable {
		VisualMember m;
		public RepaintRunnable(VisualMember m) {
			this.m = m;
		}
		public void run() {
			updateGroups(m);
			vcp.getRepaintable().repaint(m);
		}
	}
		
}
