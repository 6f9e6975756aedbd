/*
 * Drives the Pixie main window with synthetic mouse and key events and checks how text boxes
 * behave once they are put into speech bubbles. The static frame is shared by every test: open
 * starts the program on the first call and adds a fresh page on each later one, so the tests rely
 * on running in one JVM. Each helper sends its events through edit, which runs them on the event
 * thread and then waits on the document editor's action manager, so an assertion made after a
 * helper sees the finished actions. Bubbles are added and removed by clicking the text box
 * editor's check box, and grouping, line colour and line width go through the inspector's editors.
 */
package com.t4l.ib.pixie.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A double-click on a speech bubble's text edits it: typed keys, BackSpace and Delete change the
 * text and the bubble stays; a drag across the text selects it, and a typed letter replaces it.
 * The bubble's line colour and taking the bubble away work on grouped and scrolling text too.
 */
public class SpeechBubbleEditingTest {

	/**
	 * Found by open among the showing frames and reused by every later test; it is null until the
	 * first open succeeds.
	 */
	static PixieFrame frame;

	/** Runs the edit on the event thread and waits for the actions it performs. */
	static void edit(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		// The sleep gives actions queued by the runnable time to start before
		// waitForActionsToFinish is asked, and the last, empty invokeAndWait lets any event-thread
		// work posted by those actions run before the caller goes on.
		Thread.sleep(300);
		frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** A click on the page at (x, y), the clickCount-th of a quick run of clicks. */
	static void click(double x, double y, int clickCount) throws Exception {
		edit(() -> {
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			JComponent panel = vcp.getContentPanel();
			// Page coordinates are turned into the content panel's screen coordinates, so callers
			// can pass the numbers that bounds on the canvas report.
			Point2D p = vcp.transformToScreen(new Point2D.Double(x, y));
			// Only the press carries BUTTON1_DOWN_MASK; calling again with clickCount 2 at the
			// same spot makes the second run read as a double-click.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
						id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, (int) Math.round(p.getX()),
						(int) Math.round(p.getY()), clickCount, false, MouseEvent.BUTTON1));
		});
	}

	/** A press at (x1, y1), a drag in steps to (x2, y2) and a release there. */
	static void drag(double x1, double y1, double x2, double y2) throws Exception {
		edit(() -> {
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			JComponent panel = vcp.getContentPanel();
			for (int i = 0; i <= 11; i++) {
				// Step i moves i tenths of the way, and Math.min caps it at 10: i = 0 is the press
				// at (x1, y1), i = 5 is halfway, and i = 10 and the release at i = 11 both land on
				// (x2, y2).
				Point2D p = vcp.transformToScreen(new Point2D.Double(x1 + (x2 - x1) * Math.min(i, 10) / 10, y1 + (y2 - y1) * Math.min(i, 10) / 10));
				int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i == 11 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
				// Drag events keep the button mask and only the release clears it, so the drag
				// reads as a held left button.
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0
						: InputEvent.BUTTON1_DOWN_MASK, (int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** A key pressed, typed (for a character) and released on the canvas. */
	static void key(int code, char c) throws Exception {
		edit(() -> {
			JComponent panel = frame.getVisualCanvasPanel().getContentPanel();
			long when = System.currentTimeMillis();
			panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, when, 0, code, c));
			// Keys passed with CHAR_UNDEFINED, such as the arrows, get no KEY_TYPED event, so they
			// move the caret without inserting text.
			if (c != KeyEvent.CHAR_UNDEFINED)
				panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
			panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_RELEASED, when, 0, code, c));
		});
	}

	/**
	 * Each character goes through key with its extended key code, so it arrives as a press, a
	 * typed event and a release.
	 */
	static void type(String s) throws Exception {
		for (char c : s.toCharArray())
			key(KeyEvent.getExtendedKeyCodeForChar(c), c);
	}

	/** Starts Pixie once; a later test goes on to a new, empty page. */
	static void open() throws Exception {
		// A later call adds a page, then polls up to 100 times at 50 ms (about 5 s) until the
		// canvas changes, and waits for the page action to finish.
		if (frame != null) {
			VisualCanvas page = frame.getCanvas();
			SwingUtilities.invokeAndWait(() -> frame.actions.addPage.actionPerformed(new ActionEvent(frame.actions.addPage, 0, null)));
			for (int i = 0; i < 100 && frame.getCanvas() == page; i++)
				Thread.sleep(50);
			frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
			return;
		}
		// Pixie.main returns before its window can be found, so the loop polls the open frames up
		// to 400 times at 50 ms, about 20 s.
		Pixie.main(new String[0]);
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
	}

	/** Add text, the text typed, and a click away from it. */
	static VisualTextBox addText(String s) throws Exception {
		// The add-text action selects the new box, so the typed keys go into it and the leading
		// selection is that box; the click at (30, 30) then ends editing.
		edit(() -> frame.actions.addText.actionPerformed(new ActionEvent(frame.actions.addText, 0, null)));
		type(s);
		VisualTextBox box = (VisualTextBox) frame.getSelectionModel().getLeadingSelection();
		click(30, 30, 1);
		return box;
	}

	static PixieTextBoxEditor textBoxEditor() {
		// Takes the first PixieTextBoxEditor on the inspector sheet; the tests click its checkBox
		// to put the selection into a bubble or take it out.
		return (PixieTextBoxEditor) frame.inspector.getEditorInspectorSheet().getEditors(PixieTextBoxEditor.class)[0];
	}

	@Test
	public void doubleClickEditsTheBubblesText() throws Exception {
		open();
		edit(() -> frame.actions.addText.actionPerformed(new ActionEvent(frame.actions.addText, 0, null)));
		type("Hello Pixie");
		PixieTextBoxEditor editor = textBoxEditor();
		// The check box wraps the selected text in a bubble; the loop below keeps the last
		// VisualTextBubble among the canvas children.
		edit(() -> editor.checkBox.doClick());
		VisualTextBubble bubble = null;
		for (int i = 0; i < frame.getCanvas().getChildCount(); i++)
			if (frame.getCanvas().getChildAt(i) instanceof VisualTextBubble)
				bubble = (VisualTextBubble) frame.getCanvas().getChildAt(i);
		assertNotNull("the text shows in a bubble", bubble);
		// The text box is read from the bubble's child at index 1.
		VisualTextBox text = (VisualTextBox) bubble.getChildAt(1);
		assertEquals("Hello Pixie", text.getText());

		// A click away, then a single click and a double click at the text's centre, start editing
		// the text inside the bubble.
		click(30, 30, 1);
		Rectangle2D r = VisualMember.getBoundsWithoutEffects(text);
		click(r.getCenterX(), r.getCenterY(), 1);
		click(r.getCenterX(), r.getCenterY(), 2);
		// Traced from "Hello Pixie": the ! gives "Hello Pixie!", two BackSpaces give "Hello Pixi",
		// Left puts the caret before the last i, and Delete removes it, leaving "Hello Pix".
		type("!");
		key(KeyEvent.VK_BACK_SPACE, '\b');
		key(KeyEvent.VK_BACK_SPACE, '\b');
		key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.VK_DELETE, (char) 127);
		assertEquals("Hello Pix", text.getText());
		assertSame("the bubble stays", frame.getCanvas(), bubble.getParent());
		// The width is taken before more text is typed, so the next assertion can check that the
		// box widened.
		double width = VisualMember.getBoundsWithoutEffects(text).getWidth();
		type(" and more words");
		assertTrue("the text box grows to show the typed text", VisualMember.getBoundsWithoutEffects(text).getWidth() > width);

		r = VisualMember.getBoundsWithoutEffects(text);
		// The drag runs from a fifth of the way across the text to its centre, so it passes over
		// several characters.
		drag(r.getX() + r.getWidth() / 5, r.getCenterY(), r.getCenterX(), r.getCenterY());
		int[] selected = text.getSelection();
		// The two ends of getSelection can come in either order, so they are sorted before being
		// used as indexes.
		int from = Math.min(selected[0], selected[1]), to = Math.max(selected[0], selected[1]);
		assertTrue("a drag across the text selects the characters it passes", from >= 0 && to - from > 1);
		String before = text.getText();
		type("X");
		// The expected text is the earlier text with the range [from, to) replaced by the single
		// X.
		assertEquals("a typed letter replaces them", before.substring(0, from) + "X" + before.substring(to), text.getText());

		click(30, 30, 1);
		// A click at (30, 30) leaves the text, so it must no longer be editing.
		assertFalse("a click away ends the editing", text.isEditing());
	}

	/** The line colour chosen for a group of a bubble and a plain text box colours the bubble's line. */
	@Test
	public void lineColourOfAGroupReachesItsBubble() throws Exception {
		open();
		VisualTextBox inBubble = addText("In a bubble");
		VisualTextBox plain = addText("Plain");
		PixieTextBoxEditor editor = textBoxEditor();
		// Only the first box gets a bubble, so the group built below mixes a bubble with a plain
		// text box.
		edit(() -> frame.getSelectionModel().setSelection(new DocumentNode[] { inBubble }));
		edit(() -> editor.checkBox.doClick());
		VisualBubble bubble = null;
		for (DocumentNode n : frame.getCanvas().getChildArray())
			if (n instanceof VisualBubble)
				bubble = (VisualBubble) n;
		assertNotNull("the text shows in a bubble", bubble);
		DocumentNode[] both = { bubble, plain };
		edit(() -> frame.getSelectionModel().setSelection(both));
		PixieGroupingEditor grouping = (PixieGroupingEditor) frame.inspector.getEditorInspectorSheet().getEditors(PixieGroupingEditor.class)[0];
		edit(grouping::group);
		// After grouping, the bubble's parent is the new group, which is then selected by itself.
		VisualGroup group = (VisualGroup) bubble.getParent();
		edit(() -> frame.getSelectionModel().setSelection(new DocumentNode[] { group }));

		edit(() -> {
			try {
				// doStrokeFill throws the checked LockedException, which a Runnable cannot pass
				// on, so it is wrapped to fail the test.
				editor.doStrokeFill(Color.red, null);
			} catch (LockedException e) {
				throw new RuntimeException(e);
			}
		});
		// The colour set on the group has to reach the bubble inside it, while the plain box stays
		// a child of the group.
		assertEquals(Color.red, bubble.getStrokePaint());
		assertSame(group, plain.getParent());
	}

	/** Taking the bubbles away from two scrolling text boxes selects the scrolling text boxes that are left. */
	@Test
	public void bubblesTakenFromScrollingTextBoxesLeaveThemSelected() throws Exception {
		open();
		DocumentNode[] scrolling = new DocumentNode[2];
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		for (int i = 0; i < scrolling.length; i++) {
			// Each scrolling box is moved 40 units below the previous one, so the second starts at
			// y = 40 and the two do not overlap.
			VisualTextBox text = new VisualTextBox("Scrolling " + i, false);
			text.translate(0, 40 * i);
			DocumentNode add = new VisualScrollPaneTextBox(text, false, true, null);
			edit(() -> {
				try {
					// Adding through the action manager leaves the new scroll pane as the leading
					// selection, which is read back just after.
					manager.perform(new AddAction(manager.newActionContext(), frame.getCanvas(), add, false, AddAction.TYPE_NORMAL));
				} catch (LockedException e) {
					throw new RuntimeException(e);
				}
			});
			scrolling[i] = frame.getSelectionModel().getLeadingSelection();
		}
		PixieTextBoxEditor editor = textBoxEditor();
		DocumentNode[] bubbles = new DocumentNode[2];
		// Each pane gets its bubble separately, and the bubble left as the leading selection is
		// kept for the combined selection below.
		for (int i = 0; i < scrolling.length; i++) {
			DocumentNode[] one = { scrolling[i] };
			edit(() -> frame.getSelectionModel().setSelection(one));
			edit(() -> editor.checkBox.doClick());
			bubbles[i] = frame.getSelectionModel().getLeadingSelection();
		}
		edit(() -> frame.getSelectionModel().setSelection(bubbles));
		for (DocumentNode n : bubbles)
			assertTrue("the text is in a bubble", n instanceof VisualBubble && n.getParent() == frame.getCanvas());

		// With both bubbles selected, a second click on the check box takes the bubbles away; the
		// selection must then be exactly the two scroll panes, back on the canvas.
		edit(() -> editor.checkBox.doClick());
		DocumentNode[] left = frame.getSelectionModel().getSelection();
		assertEquals(2, left.length);
		for (DocumentNode n : left)
			assertTrue("a scrolling text box on the page is selected", n instanceof VisualScrollPane && n.getParent() == frame.getCanvas());
	}
	/** The line width of a scrolling text box shows and changes the scroll pane's line, or its bubble's once it has one. */
	@Test
	public void lineWidthOfAScrollingTextBox() throws Exception {
		open();
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		DocumentNode add = new VisualScrollPaneTextBox(new VisualTextBox("Scrolling", false), false, true, null);
		edit(() -> {
			try {
				manager.perform(new AddAction(manager.newActionContext(), frame.getCanvas(), add, false, AddAction.TYPE_NORMAL));
			} catch (LockedException e) {
				throw new RuntimeException(e);
			}
		});
		VisualScrollPane pane = (VisualScrollPane) frame.getSelectionModel().getLeadingSelection();
		PixieTextBoxEditor editor = textBoxEditor();
		// A newly added scroll pane reports a line width of 1 through the editor.
		assertEquals(1, editor.getStrokeWidth(), 0.01);
		edit(() -> {
			try {
				editor.doStrokeWidth(6, null, false);
			} catch (LockedException e) {
				throw new RuntimeException(e);
			}
		});
		// Before it has a bubble, the width goes to the scroll pane's own stroke.
		assertEquals(6, SetStrokeAction.getStrokeWidth(pane.getStroke()), 0.01);

		edit(() -> editor.checkBox.doClick());
		// After the check box is clicked, the leading selection is the new bubble around the
		// scroll pane.
		VisualBubble bubble = (VisualBubble) frame.getSelectionModel().getLeadingSelection();
		edit(() -> {
			try {
				editor.doStrokeWidth(4, null, false);
			} catch (LockedException e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("a bubble around the scrolling text takes the width", 4, SetStrokeAction.getStrokeWidth(bubble.getStroke()), 0.01);
		// The editor then reads the width back from the bubble, so it reports 4 rather than the
		// pane's 6.
		assertEquals(4, editor.getStrokeWidth(), 0.01);
	}
	/** Text too long for the page, put into a new text box still showing its placeholder, is cut at its end. */
	@Test
	public void longTextInANewTextBoxIsCutAtItsEnd() throws Exception {
		open();
		edit(() -> frame.actions.addText.actionPerformed(new ActionEvent(frame.actions.addText, 0, null)));
		VisualTextBox box = (VisualTextBox) frame.getSelectionModel().getLeadingSelection();
		StringBuilder sb = new StringBuilder();
		// Words of the form word0, word1 and so on, each followed by a space, are added until the
		// text reaches at least 40000 characters.
		for (int i = 0; sb.length() < 40000; i++)
			sb.append("word").append(i).append(' ');
		String text = sb.toString();
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		edit(() -> {
			try {
				// One key action at offsets 0 and 0 puts the whole text into the new box at once,
				// while it still shows its placeholder.
				manager.perform(new VisualTextBoxKeyAction(manager.newActionContext(), box, 0, 0, new AttributedString(text)));
			} catch (LockedException e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue("the text was cut", box.getTextLength() < text.length());
		// Whatever the box keeps must be a prefix of the text, so the cut falls only at the end.
		assertTrue("what is kept is the start of the text", text.startsWith(box.getText()));
	}
	/** Two text boxes selected together both go into bubbles. */
	@Test
	public void twoTextBoxesGoIntoBubblesTogether() throws Exception {
		open();
		DocumentNode[] both = { addText("One"), addText("Two") };
		edit(() -> frame.getSelectionModel().setSelection(both));
		// Both boxes are selected when the check box is clicked, so a single click has to produce
		// two separate bubbles on the canvas.
		edit(() -> textBoxEditor().checkBox.doClick());
		int bubbles = 0;
		for (DocumentNode n : frame.getCanvas().getChildArray())
			if (n instanceof VisualBubble)
				bubbles++;
		assertEquals(2, bubbles);
	}
}
