/*
 * Checks that edits made through an ActionManager change a picture, and that undo and redo put it
 * back. Before each test a 400 by 300 canvas holding one box is wired to a manager and a
 * SimpleDocumentEditor, and a listener releases one semaphore permit for each finished step. The
 * perform, undo and redo helpers block on those permits, so assertions read the document only
 * after the step has landed. A typical test performs an action, checks the result, then undoes and
 * redoes it and checks again.
 */
package com.t4l.action;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.awt.WaveStroke;
import com.t4l.awt.action.SetFontAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.geom.RectangularTransform;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Blur;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.ReplaceSettingsSlideShowAction;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.MarqueeCreateSelectionAction;
import com.t4l.visual.action.RectangularTransformAction;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.action.VisualTextBoxKeyAction;

/** Edits to a picture go through the editor's ActionManager and can be undone and redone. */
public class PictureEditUndoTest {

	/**
	 * Rebuilt before each test, together with box, x0, y0 and manager, so no test sees another's
	 * edits.
	 */
	VisualCanvas canvas;
	VisualBox box;
	double x0, y0; // where the box starts (its bounds include the stroke)
	ActionManager manager;
	/**
	 * Starts with no permits; the listener adds one for each reported step and await takes them,
	 * so the count must balance or a later await returns early.
	 */
	final Semaphore events = new Semaphore(0);

	/**
	 * Runs once before any test, because editorFor hands PreferenceManager.roaming to every editor
	 * it builds.
	 */
	@BeforeClass
	public static void preferences() {
		// The program loads the roaming preferences before any editor exists.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
	}

	/** Wires a canvas into an editor the way ImageBlenderFrame.addCanvas does. */
	@Before
	public void openPicture() {
		canvas = new VisualCanvas(Color.white, 400, 300);
		box = new VisualBox(new Rectangle(10, 20, 50, 40));
		canvas.add(box);
		box.getLook(VisualMember.MouseState.DEFAULT); // painting gives every member a look
		x0 = box.getBounds().getX();
		y0 = box.getBounds().getY();
		// Built after the box is on the canvas, so the editor's document already holds it.
		manager = editorFor(canvas);
	}

	/**
	 * Gives a fresh local group and manager for any document root; the page test uses it with a
	 * canvas group as well as a single canvas.
	 */
	ActionManager editorFor(DocumentNode root) {
		ActionManager m = new ActionManager(new LocalCollaborationGroup());
		m.setDocumentEditor(new SimpleDocumentEditor(root.getDocument(), null,
				new SimpleSelectionModel(), m, PreferenceManager.roaming, null));
		// Every event counts as one permit; an action that reports several parts releases several.
		m.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) { events.release(); }
		});
		return m;
	}

	/** A red picture as painting leaves it: with a look and an animation sequence. */
	static VisualImage paintedPicture(int x, int y) {
		// 30 by 20 and filled red, so pixel(10, 10) falls inside the image and reads
		// Color.red.getRGB().
		BufferedImage bi = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 30, 20);
		g.dispose();
		VisualImage image = new VisualImage(bi);
		// For example, paintedPicture(40, 50) ends up with bounds 40, 50, 30, 20, the rectangle
		// asserted after redo.
		image.setUntransformedBounds(new Rectangle(x, y, 30, 20));
		image.getLook(VisualMember.MouseState.DEFAULT);
		image.getObjectAnimationSequence();
		return image;
	}

	/**
	 * Samples one point inside the 30 by 20 image; anything other than a VisualImage fails with
	 * ClassCastException.
	 */
	static int pixel(Object image) {
		return ((VisualImage) image).getBufferedImage().getRGB(10, 10);
	}

	/** Waits until the handler has reported n more finished do/undo/redo steps. */
	void await(int n) throws InterruptedException {
		// Takes all n permits at once or none; a permit left over from an earlier step would
		// satisfy this wait before the current step is done.
		assertTrue("action not finished in time", events.tryAcquire(n, 5, TimeUnit.SECONDS));
	}

	/**
	 * Waits on the action's ID and also on the listener's permit, so a test continues only after
	 * both report the step.
	 */
	void perform(Action a) throws Exception { manager.perform(a); manager.waitForAction(a.getActionID()); await(1); }
	/**
	 * Undo and redo have no action ID to wait on, so they rely on the listener permit alone.
	 */
	void undo() throws Exception { manager.undo(); await(1); }
	void redo() throws Exception { manager.redo(); await(1); }

	@Test
	public void addMoveAndRemoveAreUndoneAndRedone() throws Exception {
		// The new box becomes child 1, after the box added in setup.
		perform(new AddAction(manager.newActionContext(), canvas, new VisualBox(new Rectangle(0, 0, 30, 30)), false, AddAction.TYPE_NORMAL));
		assertEquals(2, canvas.getChildCount());
		// The ID is kept so that redo can be shown to reuse it rather than make a new one.
		long addedID = canvas.getChildAt(1).getID();
		undo();
		assertEquals(1, canvas.getChildCount());
		redo();
		assertEquals(2, canvas.getChildCount());
		assertEquals("redo gives the added member its old ID", addedID, canvas.getChildAt(1).getID());

		// A null group key keeps this move a step of its own: x goes to x0 + 15 and y to y0 - 5.
		perform(new TranslateAction(manager.newActionContext(), new DocumentNode[] { box }, 15, -5, null));
		assertEquals(x0 + 15, box.getBounds().getX(), 0.01);
		assertEquals(y0 - 5, box.getBounds().getY(), 0.01);
		undo();
		assertEquals(x0, box.getBounds().getX(), 0.01);
		assertEquals(y0, box.getBounds().getY(), 0.01);
		redo();
		assertEquals(x0 + 15, box.getBounds().getX(), 0.01);

		// Removes the box after the move, so undo must bring it back at x0 + 15, not x0.
		perform(new RemoveAction(manager.newActionContext(), new DocumentNode[] { box }));
		assertEquals(1, canvas.getChildCount());
		assertTrue(canvas.getDocument().getObjectByID(box.getID()) == null);
		undo();
		assertEquals(2, canvas.getChildCount());
		// Index 0 because the box was the first child; the added box stays at 1.
		DocumentNode back = canvas.getChildAt(0);
		assertEquals("the member is put back in its place with its ID", box.getID(), back.getID());
		assertEquals(x0 + 15, ((VisualBox) back).getBounds().getX(), 0.01);
		redo();
		assertEquals(1, canvas.getChildCount());
	}

	@Test
	public void stepsOfOneDragUndoAsOneMove() throws Exception {
		// Both moves carry the same non-null key, so they merge into one performed action: x moves
		// 5 + 7 = 12 and y moves 0 + 3 = 3, and a single undo reverses both.
		Object drag = Long.valueOf(42);
		DocumentNode[] moving = { box };
		perform(new TranslateAction(manager.newActionContext(), moving, 5, 0, drag));
		perform(new TranslateAction(manager.newActionContext(), moving, 7, 3, drag));
		assertEquals(x0 + 12, box.getBounds().getX(), 0.01);
		assertEquals(1, manager.getPerformedActionCount());
		undo();
		assertEquals(x0, box.getBounds().getX(), 0.01);
		assertEquals(y0, box.getBounds().getY(), 0.01);
		// The merged move was the only entry, so nothing is left to undo.
		assertFalse(manager.canUndo());
		redo();
		assertEquals(x0 + 12, box.getBounds().getX(), 0.01);
		assertEquals(y0 + 3, box.getBounds().getY(), 0.01);
	}

	@Test
	public void combinedActionIsOneUndoStep() throws Exception {
		VisualBox second = new VisualBox(new Rectangle(100, 100, 20, 20));
		canvas.add(second);
		// One context is shared by the combined action and both of its parts.
		Action.InitiatingActionContext ctx = manager.newActionContext();
		CombinedAction both = new CombinedAction(ctx,
				new TranslateAction(ctx, new DocumentNode[] { box }, 10, 10, null),
				new RemoveAction(ctx, new DocumentNode[] { second }));
		// Calls the manager directly instead of perform, which awaits only one permit; this action
		// reports two, and a leftover permit would end a later wait too early.
		manager.perform(both);
		manager.waitForAction(both.getActionID());
		await(2); // listeners hear of each part
		assertEquals(1, canvas.getChildCount());
		assertEquals(x0 + 10, box.getBounds().getX(), 0.01);
		// Undo also reports once per part, hence the second await(2).
		manager.undo();
		await(2);
		assertEquals(2, canvas.getChildCount());
		assertEquals(x0, box.getBounds().getX(), 0.01);
		assertEquals(second.getID(), canvas.getChildAt(1).getID());
	}

	@Test
	public void newEditAfterUndoDropsTheRedo() throws Exception {
		perform(new TranslateAction(manager.newActionContext(), new DocumentNode[] { box }, 5, 0, null));
		undo();
		assertTrue(manager.canRedo());
		// After the undo, x is back at x0 and this move is only in y, so x must stay at x0 while
		// the redo is dropped.
		perform(new TranslateAction(manager.newActionContext(), new DocumentNode[] { box }, 0, 5, null));
		assertFalse(manager.canRedo());
		assertEquals(x0, box.getBounds().getX(), 0.01);
	}

	@Test
	public void lockedMembersAreNotRemoved() throws Exception {
		VisualBox locked = new VisualBox(new Rectangle(100, 100, 20, 20));
		canvas.add(locked);
		locked.setLocked(true);
		try {
			// The constructor throws when every member it is given is locked; the test fails if it
			// returns instead.
			new RemoveAction(manager.newActionContext(), new DocumentNode[] { locked });
			fail("removing only locked members must be refused");
		} catch (IllegalArgumentException expected) { }
		// With one unlocked member in the list, only that one is removed and the locked box is
		// left as the sole child.
		perform(new RemoveAction(manager.newActionContext(), new DocumentNode[] { box, locked }));
		assertEquals(1, canvas.getChildCount());
		assertSame(locked, canvas.getChildAt(0));
	}

	@Test
	public void paintedPictureIsAddedUndoneAndRedone() throws Exception {
		perform(new AddAction(manager.newActionContext(), canvas, paintedPicture(40, 50), false, AddAction.TYPE_NORMAL));
		undo();
		assertEquals(1, canvas.getChildCount());
		redo();
		assertEquals(2, canvas.getChildCount());
		assertEquals(new Rectangle(40, 50, 30, 20), ((VisualImage) canvas.getChildAt(1)).getBounds());
		// The pixel check shows that the image data, not just the bounds, comes back with redo.
		assertEquals(Color.red.getRGB(), pixel(canvas.getChildAt(1)));
	}

	/** Cut and Paste as ApplicationFrame does them: a copy of the member, its removal, then adding the copy. */
	@Test
	public void cutPictureIsPastedAndBothAreUndone() throws Exception {
		VisualImage picture = paintedPicture(40, 50);
		canvas.add(picture);
		// The copy is detached so that the add action receives a node with no parent.
		DocumentNode copy = picture.cloneNode();
		copy.removeFromParent();
		perform(new RemoveAction(manager.newActionContext(), new DocumentNode[] { picture }, true));
		assertEquals(1, canvas.getChildCount());
		perform(new AddAction(manager.newActionContext(), canvas, copy, false, AddAction.TYPE_PASTED));
		assertEquals(Color.red.getRGB(), pixel(canvas.getChildAt(1)));
		// The first undo takes back the paste and the second takes back the cut, restoring the
		// original picture with its ID at index 1.
		undo();
		assertEquals(1, canvas.getChildCount());
		undo();
		assertEquals(picture.getID(), canvas.getChildAt(1).getID());
		assertEquals(Color.red.getRGB(), pixel(canvas.getChildAt(1)));
	}

	@Test
	public void deletedTextBoxComesBackWithItsStyles() throws Exception {
		VisualTextBox text = new VisualTextBox("Sky and sea", false);
		canvas.add(text);
		// Bolds characters 0 to 3, the word Sky, so character 2 is bold and character 3, the
		// following space, is not; the later checks test both sides of that edge.
		text.setSelection(0, 3);
		text.setFontBold(true);
		// Integer bounds are kept for the comparison after undo.
		Rectangle bounds = text.getBounds().getBounds();
		perform(new RemoveAction(manager.newActionContext(), new DocumentNode[] { text }));
		undo();
		VisualTextBox back = (VisualTextBox) canvas.getChildAt(1);
		assertEquals("Sky and sea", back.getText());
		assertTrue(StyleConstants.isBold(back.getTextBox().getAttributes(2)));
		assertFalse(StyleConstants.isBold(back.getTextBox().getAttributes(3)));
		assertEquals(bounds, back.getBounds().getBounds());
	}

	/** A font chosen as a whole sets the text's size as well as its family and style, and undoes. */
	@Test
	public void wholeFontSetsTheTextSize() throws Exception {
		VisualTextBox text = new VisualTextBox("Sky and sea", false);
		canvas.add(text);
		perform(new SetFontAction(manager.newActionContext(), new DocumentNode[] { text }, new Font("Serif", Font.BOLD, 40), null));
		// Character 2 lies inside the text, so it shows the size the action applied to the run.
		assertEquals(40, ((Number) text.getTextBox().getAttributes(2).getAttribute(StyleConstants.FontSize)).floatValue(), 0.01);
		assertTrue(StyleConstants.isBold(text.getTextBox().getAttributes(2)));
		undo();
		// Only checks that the size is no longer 40; the starting size is not asserted.
		assertNotEquals(40, ((Number) text.getTextBox().getAttributes(2).getAttribute(StyleConstants.FontSize)).floatValue(), 0.01);
	}

	@Test
	public void marqueeSelectionIsUndone() throws Exception {
		VisualImage picture = paintedPicture(40, 50);
		canvas.add(picture);
		// The marquee 45, 55, 10, 10 lies inside the picture, which spans 40 to 70 in x and 50 to
		// 70 in y.
		perform(new MarqueeCreateSelectionAction(manager.newActionContext(), picture, new Rectangle(45, 55, 10, 10)));
		assertNotNull(ImageSelection.getImageSelection(picture));
		undo();
		assertNull(ImageSelection.getImageSelection(picture));
		// The pixel stays red, so undoing the selection leaves the image data as it was.
		assertEquals(Color.red.getRGB(), pixel(picture));
	}

	/** A new text box is added, moved, and typed into as VisualTextControls does it; each key undoes alone. */
	@Test
	public void textBoxTypingIsUndoneKeyByKey() throws Exception {
		perform(new AddAction(manager.newActionContext(), canvas, new VisualTextBox("Double-click to add text", true), false, AddAction.TYPE_NORMAL));
		VisualTextBox text = (VisualTextBox) canvas.getChildAt(1); // the action adds a copy
		double x = text.getBounds().getX();
		perform(new TranslateAction(manager.newActionContext(), new DocumentNode[] { text }, 15, 0, null));
		assertEquals(x + 15, text.getBounds().getX(), 0.01);
		text.setEditing(true, true); // the placeholder text goes when editing begins
		SimpleAttributeSet bold = new SimpleAttributeSet();
		StyleConstants.setBold(bold, true);
		// Each key is its own action with no group key, so each undoes alone.
		perform(new VisualTextBoxKeyAction(manager.newActionContext(), text, "H", bold));
		perform(new VisualTextBoxKeyAction(manager.newActionContext(), text, "i", bold));
		perform(new VisualTextBoxKeyAction(manager.newActionContext(), text,
				new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b'), null));
		assertEquals("H", text.getText());
		// Five undos in all: the backspace, the i, the H, the move and the add. Then redo adds the
		// box again, redo moves it, and redo types H.
		undo();
		assertEquals("Hi", text.getText());
		undo();
		assertEquals("H", text.getText());
		// The H was typed with bold attributes, so character 0 must still be bold.
		assertTrue(StyleConstants.isBold(text.getTextBox().getAttributes(0)));
		assertEquals(x + 15, text.getBounds().getX(), 0.01);
		undo();
		undo();
		undo();
		redo();
		((VisualTextBox) canvas.getChildAt(1)).updateInstructionalText(true); // as the text controls do for the selected box
		redo();
		redo();
		assertEquals("the key goes again into the box as added", "H", ((VisualTextBox) canvas.getChildAt(1)).getText());
	}

	/** Taking effects off two pictures, as the Effects tab does, is undone to each picture's own effect. */
	@Test
	public void removedEffectsComeBackPerPicture() throws Exception {
		// Each picture gets a different filter, so a shared restore would show up as a wrong type
		// on one of them.
		VisualImage negative = paintedPicture(40, 50), blurred = paintedPicture(100, 50);
		canvas.add(negative);
		canvas.add(blurred);
		negative.setImageFilter(new ImageFilter[] { new Negative() });
		blurred.setImageFilter(new ImageFilter[] { new Blur() });
		// An empty filter array takes the effects off both pictures in one action.
		perform(new SetImageFilterAction(manager.newActionContext(), new Object[] { negative, blurred }, new ImageFilter[0], false));
		undo();
		assertTrue(negative.getImageFilter()[0] instanceof Negative);
		assertTrue(blurred.getImageFilter()[0] instanceof Blur);
	}

	/** Unclipping a turned text box into a shape, as ClippingEditor does, is undone to the clip it had. */
	@Test
	public void unclipIsUndoneToTheSameClip() throws Exception {
		VisualTextBox text = new VisualTextBox("Sky and sea", false);
		canvas.add(text);
		// A quarter turn about the point 55, 60, set before the clip.
		text.setTransform(AffineTransform.getQuadrantRotateInstance(1, 55, 60));
		text.setClipping(new Rectangle(45, 55, 10, 5));
		// The clip is read back from the box, so the comparison uses what the box reports rather
		// than the rectangle passed in.
		Shape clip = text.getClipping();
		manager.getDocumentEditor().getSelectionModel().setSelection(new DocumentNode[] { text });
		perform(new SetClipAction(manager.newActionContext(), new Object[] { text }, true));
		assertNull(text.getClipping());
		undo();
		// Compared by bounds, since the restored clip may be a different Shape object.
		assertEquals(clip.getBounds2D(), text.getClipping().getBounds2D());
	}

	/** Snapping to the grid is turned on as the grid editor does it, then undone. */
	@Test
	public void gridSnappingIsUndoneToOff() throws Exception {
		assertFalse(canvas.getGuides().isGridSnapOn());
		perform(new ChangeGridAction(manager.newActionContext(), canvas, ChangeGridAction.TYPE_CHANGE_AUTOALIGN, true));
		assertTrue(canvas.getGuides().isGridSnapOn());
		undo();
		assertFalse(canvas.getGuides().isGridSnapOn());
	}

	@Test
	public void waveStrokeWidthChangeIsUndone() throws Exception {
		// The first argument is the line width, 4, as the assertion after undo shows.
		box.setStroke(new WaveStroke(4, 12, 4));
		perform(new SetStrokeAction(manager.newActionContext(), new DocumentNode[] { box }, 8f, SetStrokeAction.TYPE_CHANGE_WIDTH, null));
		assertEquals(8, ((WaveStroke) box.getStroke()).getLineWidth(), 0.01);
		undo();
		assertEquals(4, ((WaveStroke) box.getStroke()).getLineWidth(), 0.01);
	}

	@Test
	public void lockedMemberStaysLockedWhenItsMoveIsRedone() throws Exception {
		box.setLocked(true);
		// The box is locked before the transform, which shifts it 15 in x as the assertion at x0 +
		// 15 shows; after undo and redo the shift applies again and the flag is still set.
		perform(new RectangularTransformAction(manager.newActionContext(), new VisualMember[] { box }, box.getBounds(),
				new RectangularTransform(1, 1, 15, 0), null, 0, null));
		undo();
		redo();
		assertEquals(x0 + 15, box.getBounds().getX(), 0.01);
		assertTrue(box.isLocked());
	}

	/** Renames as NameEditor does; every document node can be renamed. */
	@Test
	public void renameIsUndone() throws Exception {
		box.setName("Box");
		perform(new SetNameAction(manager.newActionContext(), new DocumentNode[] { box }, "Sky layer", Long.valueOf(1)));
		assertEquals("Sky layer", box.getName());
		undo();
		assertEquals("Box", box.getName());
	}

	/**
	 * The full-screen show's settings dialog replaces the settings, transition included, as one
	 * undoable step, which can be sent to a team as the dispatcher sends it.
	 */
	@Test
	public void showSettingsWithATransitionAreReplacedAndUndone() throws Exception {
		// The edited settings object is handed to the action, which puts it in place of the
		// editor's settings.
		VisualCanvasSlideShowSettings settings = SlideShowEditor.getSlideShowSettings(manager.getDocumentEditor()).cloneSettings();
		// Takes the fourth entry of the transition list.
		Transition push = TransitionManager.getTransitions(false, false)[3];
		settings.setTransitionName(push);
		ReplaceSettingsSlideShowAction replace = new ReplaceSettingsSlideShowAction(manager.newActionContext(), settings);
		perform(replace);
		// Serializing the action throws NotSerializableException if any object it holds cannot be
		// written, which fails the test; the bytes are thrown away.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(replace);
		assertEquals(push, SlideShowEditor.getSlideShowSettings(manager.getDocumentEditor()).getTransitionName());
		undo();
		// Undo restores the canvas's starting settings, whose transition is NoTransition.
		assertEquals(DefaultTransitions.NoTransition, SlideShowEditor.getSlideShowSettings(manager.getDocumentEditor()).getTransitionName());
	}

	/** Adds a page from the event dispatch thread and waits there, as ApplicationFrame.addCanvas does. */
	@Test
	public void pageAddedFromTheEventThreadIsDeletedAndUndone() throws Exception {
		// The group starts with one page, so the added page goes in at index 1.
		VisualCanvasGroup pages = new VisualCanvasGroup(false);
		pages.insert(new VisualCanvas(Color.white, 200, 100));
		ActionManager pageManager = editorFor(pages);
		VisualCanvas page = new VisualCanvas(Color.white, 200, 100);
		page.add(new VisualTextBox("Page two", false));
		long start = System.currentTimeMillis();
		// invokeAndWait blocks the test thread while the add runs on the event thread, which waits
		// at most 1500 ms for the action.
		SwingUtilities.invokeAndWait(() -> {
			try {
				AddAction add = new AddAction(pageManager.newActionContext(), pages, new DocumentNode[] { page }, 1, false, AddAction.TYPE_NORMAL);
				pageManager.perform(add);
				pageManager.waitForAction(add.getActionID(), 1500);
			} catch (LockedException e) {
				throw new RuntimeException(e);
			}
		});
		// A wait on the event thread that stalled would push the elapsed time past five seconds.
		assertTrue("adding a page took " + (System.currentTimeMillis() - start) + " ms",
				System.currentTimeMillis() - start < 5000);
		// Takes the permit the add reported, so the later awaits count only the delete and the
		// undo.
		await(1);
		assertEquals(2, pages.getAllCanvases().length);
		RemoveAction delete = new RemoveAction(pageManager.newActionContext(), new DocumentNode[] { pages.getAllCanvases()[1] });
		pageManager.perform(delete);
		pageManager.waitForAction(delete.getActionID());
		await(1);
		assertEquals(1, pages.getAllCanvases().length);
		pageManager.undo();
		await(1);
		// Undo puts the deleted page back at index 1 with its text box.
		VisualCanvas back = pages.getAllCanvases()[1];
		assertEquals("Page two", ((VisualTextBox) back.getChildAt(0)).getText());
	}

	@Test
	public void twoNeighboursBroughtForwardMoveUpOneStepTogether() {
		// Child order is box, b, c. The first moveUp lifts the block box and b past c, giving c,
		// box, b; the second finds the block already at the top and changes nothing.
		VisualBox b = new VisualBox(new Rectangle(0, 0, 5, 5));
		VisualBox c = new VisualBox(new Rectangle(0, 0, 6, 6));
		canvas.add(b);
		canvas.add(c);
		canvas.moveUp(new DocumentNode[] { box, b }, null);
		assertArrayEquals(new DocumentNode[] { c, box, b }, canvas.getChildArray());
		canvas.moveUp(new DocumentNode[] { box, b }, null);
		assertArrayEquals("a block at the top stays in order", new DocumentNode[] { c, box, b }, canvas.getChildArray());
	}
}
