package com.t4l.action;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.TranslateAction;

/** Edits to a picture go through the editor's ActionManager and can be undone and redone. */
public class PictureEditUndoTest {

	VisualCanvas canvas;
	VisualBox box;
	double x0, y0; // where the box starts (its bounds include the stroke)
	ActionManager manager;
	final Semaphore events = new Semaphore(0);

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
		manager = new ActionManager(new LocalCollaborationGroup());
		manager.setDocumentEditor(new SimpleDocumentEditor(canvas.getDocument(), null,
				new SimpleSelectionModel(), manager, PreferenceManager.roaming, null));
		manager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) { events.release(); }
		});
	}

	/** Waits until the handler has reported n more finished do/undo/redo steps. */
	void await(int n) throws InterruptedException {
		assertTrue("action not finished in time", events.tryAcquire(n, 5, TimeUnit.SECONDS));
	}

	void perform(Action a) throws Exception { manager.perform(a); manager.waitForAction(a.getActionID()); await(1); }
	void undo() throws Exception { manager.undo(); await(1); }
	void redo() throws Exception { manager.redo(); await(1); }

	@Test
	public void addMoveAndRemoveAreUndoneAndRedone() throws Exception {
		perform(new AddAction(manager.newActionContext(), canvas, new VisualBox(new Rectangle(0, 0, 30, 30)), false, 0));
		assertEquals(2, canvas.getChildCount());
		long addedID = ((DocumentNode) canvas.getChildAt(1)).getID();
		undo();
		assertEquals(1, canvas.getChildCount());
		redo();
		assertEquals(2, canvas.getChildCount());
		assertEquals("redo gives the added member its old ID", addedID, ((DocumentNode) canvas.getChildAt(1)).getID());

		perform(new TranslateAction(manager.newActionContext(), new DocumentNode[] { box }, 15, -5, null));
		assertEquals(x0 + 15, box.getBounds().getX(), 0.01);
		assertEquals(y0 - 5, box.getBounds().getY(), 0.01);
		undo();
		assertEquals(x0, box.getBounds().getX(), 0.01);
		assertEquals(y0, box.getBounds().getY(), 0.01);
		redo();
		assertEquals(x0 + 15, box.getBounds().getX(), 0.01);

		perform(new RemoveAction(manager.newActionContext(), new DocumentNode[] { box }));
		assertEquals(1, canvas.getChildCount());
		assertTrue(canvas.getDocument().getObjectByID(box.getID()) == null);
		undo();
		assertEquals(2, canvas.getChildCount());
		DocumentNode back = (DocumentNode) canvas.getChildAt(0);
		assertEquals("the member is put back in its place with its ID", box.getID(), back.getID());
		assertEquals(x0 + 15, ((VisualBox) back).getBounds().getX(), 0.01);
		redo();
		assertEquals(1, canvas.getChildCount());
	}

	@Test
	public void stepsOfOneDragUndoAsOneMove() throws Exception {
		Object drag = Long.valueOf(42);
		DocumentNode[] moving = { box };
		perform(new TranslateAction(manager.newActionContext(), moving, 5, 0, drag));
		perform(new TranslateAction(manager.newActionContext(), moving, 7, 3, drag));
		assertEquals(x0 + 12, box.getBounds().getX(), 0.01);
		assertEquals(1, manager.getPerformedActionCount());
		undo();
		assertEquals(x0, box.getBounds().getX(), 0.01);
		assertEquals(y0, box.getBounds().getY(), 0.01);
		assertFalse(manager.canUndo());
		redo();
		assertEquals(x0 + 12, box.getBounds().getX(), 0.01);
		assertEquals(y0 + 3, box.getBounds().getY(), 0.01);
	}

	@Test
	public void combinedActionIsOneUndoStep() throws Exception {
		VisualBox second = new VisualBox(new Rectangle(100, 100, 20, 20));
		canvas.add(second);
		Action.InitiatingActionContext ctx = manager.newActionContext();
		CombinedAction both = new CombinedAction(ctx,
				new TranslateAction(ctx, new DocumentNode[] { box }, 10, 10, null),
				new RemoveAction(ctx, new DocumentNode[] { second }));
		manager.perform(both);
		manager.waitForAction(both.getActionID());
		await(2); // listeners hear of each part
		assertEquals(1, canvas.getChildCount());
		assertEquals(x0 + 10, box.getBounds().getX(), 0.01);
		manager.undo();
		await(2);
		assertEquals(2, canvas.getChildCount());
		assertEquals(x0, box.getBounds().getX(), 0.01);
		assertEquals(second.getID(), ((DocumentNode) canvas.getChildAt(1)).getID());
	}

	@Test
	public void newEditAfterUndoDropsTheRedo() throws Exception {
		perform(new TranslateAction(manager.newActionContext(), new DocumentNode[] { box }, 5, 0, null));
		undo();
		assertTrue(manager.canRedo());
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
			new RemoveAction(manager.newActionContext(), new DocumentNode[] { locked });
			fail("removing only locked members must be refused");
		} catch (IllegalArgumentException expected) { }
		perform(new RemoveAction(manager.newActionContext(), new DocumentNode[] { box, locked }));
		assertEquals(1, canvas.getChildCount());
		assertSame(locked, canvas.getChildAt(0));
	}
}
