/*
 * Checks LocalCollaborationGroup and LocalCollaborationNetwork in one process. Groups are
 * published and joined, messages reach every listener, a pause holds messages until resume, and
 * locks are taken and released. An ActionManager on a paused group holds its edits back. Actions
 * or added nodes that carry a value class the group does not accept are dropped, while the next
 * action still goes through.
 */
package com.t4l.collaboration.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.action.TranslateAction;

/** A group on the local collaboration network: messages, pause and resume, locks. No network is used. */
public class LocalCollaborationGroupTest {

	@BeforeClass
	public static void preferences() {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
	}

	/**
	 * The listener fills a blocking queue, so tests poll with a timeout; a missing message gives
	 * null and fails the assertion instead of hanging.
	 */
	static BlockingQueue<CollaborationMessage> listen(CollaborationGroup group) {
		final BlockingQueue<CollaborationMessage> inbox = new LinkedBlockingQueue<CollaborationMessage>();
		group.addMessageListener(new CollaborationMessageListener() {
			public void messageReceived(CollaborationMessage m) {
				inbox.add(m);
			}
		});
		return inbox;
	}

	@Test
	public void joinedMembersGetEveryMessageAndPausedOnesOnResume() throws Exception {
		LocalCollaborationNetwork network = new LocalCollaborationNetwork();
		// Publishing returns the group itself, which the later assertSame checks.
		CollaborationGroup published = network.publish("Pond class", "", "teacher", null);
		List<LocalCollaborationGroupListing> listings = network.listAvailableGroups();
		assertEquals(1, listings.size());
		// Joining the same listing twice gives back the published group both times.
		CollaborationGroup first = network.join(listings.get(0), null);
		CollaborationGroup second = network.join(listings.get(0), null);
		assertSame(published, first);
		assertSame(first, second);
		// Two listeners on one group, so each message must reach both inboxes.
		BlockingQueue<CollaborationMessage> inbox1 = listen(first), inbox2 = listen(second);

		CollaborationMessage undo = new CollaborationActionMessage(first.getSelf(), CollaborationActionMessage.UNDO_ACTION, null);
		first.sendMessage(undo);
		assertSame(undo, inbox1.poll(5, TimeUnit.SECONDS));
		assertSame(undo, inbox2.poll(5, TimeUnit.SECONDS));

		// While paused, sent messages are held back rather than delivered.
		first.pause();
		CollaborationMessage a = new CollaborationMessage(first.getSelf(), "NOTE", "a");
		CollaborationMessage b = new CollaborationMessage(first.getSelf(), "NOTE", "b");
		first.sendMessage(a);
		first.sendMessage(b);
		// Waits 300 ms and expects nothing.
		assertNull("nothing is delivered while paused", inbox1.poll(300, TimeUnit.MILLISECONDS));
		first.resume();
		// After resume the held messages arrive in send order: a, then b.
		assertSame(a, inbox1.poll(5, TimeUnit.SECONDS));
		assertSame(b, inbox1.poll(5, TimeUnit.SECONDS));
		first.close();
	}

	@Test
	public void lockIsTakenAndReleased() throws Exception {
		LocalCollaborationGroup group = new LocalCollaborationGroup();
		final BlockingQueue<CollaborationGroup.LockingMessage> heard = new LinkedBlockingQueue<CollaborationGroup.LockingMessage>();
		group.addLockingListener(new CollaborationGroup.LockingListener() {
			public void onLockingMessage(CollaborationGroup.LockingMessage m) {
				heard.add(m);
			}
		});
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 200);
		VisualBox box = new VisualBox(new Rectangle(0, 0, 20, 20));
		canvas.add(box);
		// The lock properties for the box, used as one set in every call below.
		List<DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(box);
		String me = group.getSelf().getCollaboratorID();

		// The same 7 is passed to hasLocks and releaseLocks.
		assertTrue(group.acquireLocks(7, locks));
		assertTrue(group.hasLocks(me, 7, locks));
		CollaborationGroup.LockingMessage taken = heard.poll(5, TimeUnit.SECONDS);
		assertTrue(taken instanceof CollaborationGroup.LockMessage);
		// isSelf is true because this group took the lock.
		assertTrue(taken.isSelf());

		assertTrue(group.releaseLocks(7, locks));
		assertTrue(heard.poll(5, TimeUnit.SECONDS) instanceof CollaborationGroup.UnlockMessage);
		assertFalse(group.hasLocks(me, 7, locks));
		group.close();
	}

	@Test
	public void editWaitsWhileTheGroupIsPaused() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 200);
		VisualBox box = new VisualBox(new Rectangle(10, 10, 20, 20));
		canvas.add(box);
		double x0 = box.getBounds().getX();
		LocalCollaborationGroup group = new LocalCollaborationGroup();
		ActionManager manager = new ActionManager(group);
		manager.setDocumentEditor(new SimpleDocumentEditor(canvas.getDocument(), null, new SimpleSelectionModel(),
				manager, PreferenceManager.roaming, null));

		// Paused before perform, so the move waits.
		group.pause();
		TranslateAction move = new TranslateAction(manager.newActionContext(), new DocumentNode[] { box }, 30, 0, null);
		manager.perform(move);
		// After 300 ms the box must still be at x0.
		Thread.sleep(300);
		assertEquals("held back while paused", x0, box.getBounds().getX(), 0.01);
		group.resume();
		// Resume lets the held move run, and waitForAction blocks until it is done.
		manager.waitForAction(move.getActionID());
		assertEquals(x0 + 30, box.getBounds().getX(), 0.01);
		// Releases the manager at the end of the test.
		manager.release();
	}

	@Test
	public void actionMadeOfForeignClassesIsRefused() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 200);
		VisualBox box = new VisualBox(new Rectangle(10, 10, 20, 20));
		canvas.add(box);
		ActionManager manager = new ActionManager(new LocalCollaborationGroup());
		manager.setDocumentEditor(new SimpleDocumentEditor(canvas.getDocument(), null, new SimpleSelectionModel(),
				manager, PreferenceManager.roaming, null));

		// This action carries a java.time value and is not waited on; only the next one is.
		manager.perform(new SetValueAction(manager.newActionContext(), box, "due", LocalDate.of(2024, 5, 1), null));
		SetValueAction colour = new SetValueAction(manager.newActionContext(), box, "colour", Color.red, null);
		manager.perform(colour);
		// Once the colour action is done, the colour must be set and the java.time value absent.
		manager.waitForAction(colour.getActionID());
		assertEquals(Color.red, box.getValue("colour"));
		assertNull("a java.time date is not among the classes an action may carry", box.getValue("due"));
		manager.release();
	}

	@Test
	public void addedNodeMadeOfForeignClassesIsRefused() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 200);
		ActionManager manager = new ActionManager(new LocalCollaborationGroup());
		manager.setDocumentEditor(new SimpleDocumentEditor(canvas.getDocument(), null, new SimpleSelectionModel(),
				manager, PreferenceManager.roaming, null));

		VisualBox dated = new VisualBox(new Rectangle(10, 10, 20, 20));
		dated.setValue("due", LocalDate.of(2024, 5, 1));
		// A node holding a java.time value is sent for adding, but is not waited on.
		manager.perform(new AddAction(manager.newActionContext(), canvas, dated, false, AddAction.TYPE_NORMAL));
		VisualBox red = new VisualBox(new Rectangle(40, 10, 20, 20));
		red.setValue("colour", Color.red);
		AddAction add = new AddAction(manager.newActionContext(), canvas, red, false, AddAction.TYPE_NORMAL);
		manager.perform(add);
		manager.waitForAction(add.getActionID());
		// Only the red box is added, so it is child 0.
		assertEquals("a node holding a java.time date is not added", 1, canvas.getChildCount());
		assertEquals(Color.red, canvas.getChildAt(0).getValue("colour"));
		manager.release();
	}
}
