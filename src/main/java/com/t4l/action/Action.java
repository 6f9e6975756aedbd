package com.t4l.action;

import com.t4l.awt.Repaintable;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualComponent;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * An undoable change to a document. Subclasses do their work in doWork and undoWork; doAction and
 * undoAction move the action between its states and record when it last completed.
 * <p>
 * The nodes an action changes are kept as IDs, so an action can be serialized, sent to a
 * collaboration group and performed against that group's copy of the document.
 */
public abstract class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The states an action passes through. */
	public static enum ActionState {
		STATE_INITIALIZED, STATE_PERFORMING, STATE_FINISHED, STATE_UNDOING, STATE_UNDONE
	}

	/** Hands out IDs for actions and lock transactions, unique within this run. */
	public static class ActionIDGenerator {
		private static final AtomicLong counter = new AtomicLong(
				((System.currentTimeMillis() & 0xFFFFFFFFFFL) << 16) ^ (new Random().nextInt() & 0xFFFF));

		public static long nextLong() {
			return counter.incrementAndGet();
		}
	}

	/** The document, selection and editor an action works on. */
	public static class ActionContext {
		public Document document;
		public SelectionModel selectionModel;
		public Repaintable repaintable;
		public DocumentEditor documentEditor;

		public Document getDocument() {
			return document;
		}

		public SelectionModel getSelectionModel() {
			return selectionModel;
		}

		public Repaintable getRepaintable() {
			return repaintable;
		}

		public DocumentEditor getDocumentEditor() {
			return documentEditor;
		}
	}

	/** The context of the editor where an action is created. */
	public static class InitiatingActionContext extends ActionContext {
	}

	/**
	 * Records a child's place in its parent, so the child can be removed and later put back where
	 * it was with the same ID.
	 */
	public static class ChildData implements Serializable {
		private static final long serialVersionUID = 1L;

		public final long childID;
		long parentID;
		int[] parentPosition;
		int index;
		byte[] data;

		public ChildData(DocumentNode child) {
			childID = child.getID();
			DocumentNode parent = child.getParent();
			if (parent == null)
				throw new IllegalArgumentException("The node has no parent: " + child);
			parentID = parent.getID();
			parentPosition = parent.getTreePosition();
			index = parent.getIndex(child);
		}

		private DocumentNode getParent(ActionContext context) {
			Document doc = context.getDocument();
			DocumentNode parent = null;
			if (parentID != -1)
				parent = doc.getObjectByID(parentID);
			if (parent == null)
				parent = doc.getObjectAtPosition(parentPosition);
			return parent;
		}

		/** Removes the child from its parent, keeping a copy of it for reinsert. */
		public void remove(ActionContext context) {
			DocumentNode child = context.getDocument().getObjectByID(childID);
			if (child == null)
				throw new IllegalStateException("The node " + childID + " was not found.");
			DocumentNode parent = child.getParent();
			if (parent != null) {
				parentID = parent.getID();
				parentPosition = parent.getTreePosition();
				index = parent.getIndex(child);
			}
			data = toBytes(child);
			TreePosition.removeNodeFromParent(treeModelOf(context), new DocumentNode[] { child });
		}

		/** Puts a copy of the removed child back at its old index and returns it. */
		public DocumentNode reinsert(ActionContext context) {
			if (data == null)
				throw new IllegalStateException("The node " + childID + " was never removed.");
			DocumentNode child = (DocumentNode) fromBytes(data);
			DocumentNode parent = getParent(context);
			int i = Math.min(Math.max(index, 0), parent.getChildCount());
			TreePosition.forChildIndex(parent, i).insertNode(child, treeModelOf(context), false);
			child.requestID(childID);
			return child;
		}
	}

	String actionID = Long.toString(ActionIDGenerator.nextLong());

	ActionState state = ActionState.STATE_INITIALIZED;

	long lastCompleted = 0L;

	long lastStarted = 0L;

	/** The collaborator whose editor created this action, or null. */
	protected Collaborator originator;

	Object eventKey;

	boolean transparent = false;

	boolean bufferedLocally = false;

	boolean flushingBuffer = false;

	ScrollablePreview.WorkspaceMode actionMode;

	/** The IDs of the nodes this action changes. */
	protected long[] objectIDs;

	long[] selectionBeforeIDs;

	long[] selectionAfterIDs;

	/** The context the action was created in; not sent along with the action. */
	protected transient InitiatingActionContext currentContext;

	/** The nodes given at construction, used only where there is no document to look them up in. */
	transient DocumentNode[] originalObjects;

	transient List<ActionHook> localHooks;

	/** The selection stays as it is: the selection after the action is the one before it. */
	public Action(InitiatingActionContext context, DocumentNode[] objects) throws LockedException {
		this(context, objects, selectionOf(context), selectionOf(context));
	}

	public Action(InitiatingActionContext context, DocumentNode[] objects, Object eventKey) throws LockedException {
		this(context, objects);
		this.eventKey = eventKey;
	}

	public Action(InitiatingActionContext context, DocumentNode[] objects, DocumentNode[] selectionBeforeAction,
			DocumentNode[] selectionAfterAction, Object eventKey) throws LockedException {
		this(context, objects, selectionBeforeAction, selectionAfterAction);
		this.eventKey = eventKey;
	}

	public Action(InitiatingActionContext context, DocumentNode[] objects, DocumentNode[] selectionBeforeAction,
			DocumentNode[] selectionAfterAction) throws LockedException {
		if (objects == null)
			objects = new DocumentNode[0];
		currentContext = context;
		if (context != null && context.getDocumentEditor() != null
				&& context.getDocumentEditor().getCollaborationGroup() != null)
			originator = context.getDocumentEditor().getCollaborationGroup().getSelf();
		originalObjects = objects;
		objectIDs = getIDs(objects);
		selectionBeforeIDs = getIDs(selectionBeforeAction);
		selectionAfterIDs = getIDs(selectionAfterAction);

		normalize(context);
	}

	/**
	 * Called at the end of construction. Refuses locked components unless abortIfLocked() is
	 * false; subclasses may also settle their selections here.
	 */
	public void normalize(ActionContext context) throws LockedException {
		if (abortIfLocked() && originalObjects != null) {
			for (int i = 0; i < originalObjects.length; i++) {
				if (originalObjects[i] instanceof VisualComponent && ((VisualComponent) originalObjects[i]).isLocked())
					throw new LockedException();
			}
		}
	}

	private static DocumentNode[] selectionOf(ActionContext context) {
		if (context == null || context.getSelectionModel() == null)
			return new DocumentNode[0];
		return context.getSelectionModel().getSelection();
	}

	private static long[] getIDs(DocumentNode[] nodes) {
		if (nodes == null)
			return new long[0];
		long[] ids = new long[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			ids[i] = nodes[i] == null ? -1 : nodes[i].getID();
		return ids;
	}

	// ------------------------------------------------------------------
	// the work
	// ------------------------------------------------------------------

	protected abstract void doWork(ActionContext context) throws Exception;

	protected abstract void undoWork(ActionContext context) throws Exception;

	/**
	 * Called when this action follows an earlier one of the same class, for the same nodes and
	 * with the same event key. Returns true if this action now also covers the earlier one.
	 */
	protected abstract boolean concatenateAfter(ActionContext context, Action earlierAction);

	public void doAction(ActionContext context) throws Exception {
		state = ActionState.STATE_PERFORMING;
		lastStarted = System.currentTimeMillis();
		Rectangle dirty = getDirtyBounds(context);
		doWork(context);
		state = ActionState.STATE_FINISHED;
		lastCompleted = System.currentTimeMillis();
		refreshTree(context);
		repaintChanges(context, dirty);
		runLocalHooks(context);
	}

	public void undoAction(ActionContext context) throws Exception {
		state = ActionState.STATE_UNDOING;
		lastStarted = System.currentTimeMillis();
		Rectangle dirty = getDirtyBounds(context);
		undoWork(context);
		state = ActionState.STATE_UNDONE;
		lastCompleted = System.currentTimeMillis();
		refreshTree(context);
		repaintChanges(context, dirty);
		runLocalHooks(context);
	}

	/**
	 * Whether the tree view shows what this action changes, so its rows are refreshed after the
	 * action is done or undone.
	 */
	protected boolean isConsideringTree() {
		return true;
	}

	private void refreshTree(ActionContext context) {
		if (!isConsideringTree())
			return;
		final DefaultTreeModel model = getTreeModel(context);
		if (model == null)
			return;
		final DocumentNode[] changed = getChangedObjects(context, false);
		Runnable r = new Runnable() {
			public void run() {
				for (int i = 0; i < changed.length; i++) {
					if (changed[i].getParent() != null)
						model.nodeChanged(changed[i].getTreeNodeView());
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** Whether the canvas panel has to rebuild its cached images after this action. */
	public boolean isVCPCacheDirty() {
		return false;
	}

	/**
	 * Merges this action now with the last action done in the context's editor, when concatenate
	 * allows it, and drops that action from the history.
	 */
	protected void forceConcatenation(ActionContext context) {
		if (context == null || context.getDocumentEditor() == null)
			return;
		ActionManager manager = context.getDocumentEditor().getActionManager();
		if (manager == null)
			return;
		Action last = manager.peek();
		if (last != null && last != this && concatenate(context, last))
			manager.removeAction(last);
	}

	/** The painted area of the changed nodes, or null when nothing is to be repainted. */
	private Rectangle getDirtyBounds(ActionContext context) {
		try {
			if (context == null || context.getRepaintable() == null || !isVisual(context))
				return null;
			return context.getRepaintable().getBounds(getChangedObjects(context, false));
		} catch (RuntimeException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	private void repaintChanges(ActionContext context, Rectangle before) {
		if (context == null || context.getRepaintable() == null || !isVisual(context))
			return;
		Rectangle after = getDirtyBounds(context);
		Rectangle dirty = before == null ? after : (after == null ? before : before.union(after));
		try {
			doRepaint(context, dirty);
		} catch (RuntimeException e) {
			ErrorManager.println(e);
		}
	}

	/** Repaints the area an action changed; a null area repaints everything. */
	protected void doRepaint(ActionContext context, Rectangle dirtyBounds) {
		Repaintable repaintable = context.getRepaintable();
		if (repaintable == null)
			return;
		if (dirtyBounds == null)
			repaintable.repaintAll();
		else
			repaintable.repaint(dirtyBounds);
	}

	/**
	 * Merges this action with the earlier action when both come from the same event (an equal,
	 * non-null event key), are of the same class and change the same nodes.
	 */
	public boolean concatenate(ActionContext context, Action earlierAction) {
		if (earlierAction == null || earlierAction == this)
			return false;
		if (eventKey == null || earlierAction.eventKey == null || !eventKey.equals(earlierAction.eventKey))
			return false;
		if (earlierAction.getClass() != getClass())
			return false;
		if (!Arrays.equals(objectIDs, earlierAction.objectIDs))
			return false;
		if (!concatenateAfter(context, earlierAction))
			return false;
		selectionBeforeIDs = earlierAction.selectionBeforeIDs;
		return true;
	}

	// ------------------------------------------------------------------
	// properties
	// ------------------------------------------------------------------

	public String getActionID() {
		return actionID;
	}

	public ActionState getState() {
		return state;
	}

	/** When doAction or undoAction last began, in milliseconds. */
	public long getLastStarted() {
		return lastStarted;
	}

	public long getLastCompleted() {
		return lastCompleted;
	}

	public void setLastCompleted(long time) {
		lastCompleted = time;
	}

	public Object getEventKey() {
		return eventKey;
	}

	/** A transparent action is undone and redone together with the action before it. */
	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean b) {
		transparent = b;
	}

	public boolean isBufferedLocally() {
		return bufferedLocally;
	}

	public void setBufferedLocally(boolean b) {
		bufferedLocally = b;
	}

	public boolean isFlushingBuffer() {
		return flushingBuffer;
	}

	public void setFlushingBuffer(boolean b) {
		flushingBuffer = b;
	}

	public ScrollablePreview.WorkspaceMode getActionMode() {
		return actionMode;
	}

	public void setActionMode(ScrollablePreview.WorkspaceMode mode) {
		actionMode = mode;
	}

	/** Whether the constructor refuses locked components. */
	public boolean abortIfLocked() {
		return true;
	}

	/** Whether the action changes what is painted. */
	public boolean isVisual(ActionContext context) {
		return true;
	}

	/**
	 * Whether the action has to run on the event dispatch thread. By default it does: actions
	 * insert and remove nodes through TreePosition, which hands that work to the event dispatch
	 * thread, and an editor waiting for an action on that thread runs such actions itself.
	 */
	public boolean shouldRunInsideAWT(ActionContext context) {
		return true;
	}

	/** The collaboration locks this action needs: by default the properties of the changed nodes. */
	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		return DocumentNodeLock.lockProperties(getChangedObjects(context, false));
	}

	public void setDocument(Document document) {
		if (currentContext != null)
			currentContext.document = document;
	}

	// ------------------------------------------------------------------
	// hooks
	// ------------------------------------------------------------------

	/** Runs the hook each time this action is done, undone or redone. */
	public void addActionHook(ActionHook hook) {
		ActionManager manager = null;
		if (currentContext != null && currentContext.getDocumentEditor() != null)
			manager = currentContext.getDocumentEditor().getActionManager();
		if (manager != null) {
			manager.addActionHook(this, hook);
		} else {
			if (localHooks == null)
				localHooks = new ArrayList<ActionHook>();
			localHooks.add(hook);
		}
	}

	public void addActionHook(final Runnable runnable) {
		addActionHook(new ActionHook() {
			public void run(ActionContext context, Action action) {
				runnable.run();
			}
		});
	}

	private void runLocalHooks(ActionContext context) {
		if (localHooks == null)
			return;
		for (ActionHook hook : localHooks.toArray(new ActionHook[localHooks.size()])) {
			try {
				hook.run(context, this);
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
	}

	// ------------------------------------------------------------------
	// nodes
	// ------------------------------------------------------------------

	public DocumentNode[] getChangedObjects(ActionContext context) {
		return getChangedObjects(context, false);
	}

	/**
	 * @param includeMissing whether nodes that are no longer in the document appear as null
	 *          entries (true) or are left out (false).
	 */
	public DocumentNode[] getChangedObjects(ActionContext context, boolean includeMissing) {
		if ((context == null || context.getDocument() == null) && originalObjects != null)
			return originalObjects.clone();
		return getObjects(objectIDs, context, includeMissing);
	}

	/** Looks the IDs up in the context's document; a null array gives an empty array. */
	protected DocumentNode[] getObjects(long[] ids, ActionContext context, boolean includeMissing) {
		if (ids == null || context == null || context.getDocument() == null)
			return new DocumentNode[0];
		Document doc = context.getDocument();
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (int i = 0; i < ids.length; i++) {
			DocumentNode node = ids[i] == -1 ? null : doc.getObjectByID(ids[i]);
			if (node != null || includeMissing)
				list.add(node);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** Copies the nodes of an array into a DocumentNode array. */
	protected DocumentNode[] getPath(Object[] nodes) {
		DocumentNode[] array = new DocumentNode[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			array[i] = (DocumentNode) nodes[i];
		return array;
	}

	/** The selection to restore after undo; nodes no longer in the document are null entries. */
	public DocumentNode[] getSelectionBeforeAction(ActionContext context) {
		return getObjects(selectionBeforeIDs, context, true);
	}

	public DocumentNode[] getSelectionBeforeAction(ActionContext context, boolean includeMissing) {
		return getObjects(selectionBeforeIDs, context, includeMissing);
	}

	public DocumentNode[] getSelectionAfterAction(ActionContext context, boolean includeMissing) {
		return getObjects(selectionAfterIDs, context, includeMissing);
	}

	/** The selection to show after the action; nodes no longer in the document are null entries. */
	public DocumentNode[] getSelectionAfterAction(ActionContext context) {
		return getObjects(selectionAfterIDs, context, true);
	}

	public void setSelectionBeforeAction(DocumentNode[] selection) {
		selectionBeforeIDs = getIDs(selection);
	}

	public void setSelectionAfterAction(DocumentNode[] selection) {
		selectionAfterIDs = getIDs(selection);
	}

	/** The tree model of the editor's frame, or null when there is none. */
	protected DefaultTreeModel getTreeModel(ActionContext context) {
		return treeModelOf(context);
	}

	private static DefaultTreeModel treeModelOf(ActionContext context) {
		if (context == null || context.getDocumentEditor() == null || GraphicsEnvironment.isHeadless())
			return null;
		if (context.getDocumentEditor().getRootFrame() instanceof ApplicationFrame)
			return ((ApplicationFrame) context.getDocumentEditor().getRootFrame()).getTreeModel();
		return null;
	}

	// ------------------------------------------------------------------
	// serialized copies
	// ------------------------------------------------------------------

	/**
	 * Writes a serialized copy of the object to a new temp file.
	 * 
	 * @param deleteOnExit whether the temp file goes away when the program ends.
	 */
	protected File writeObject(Object obj, boolean deleteOnExit) {
		try {
			File file = FileManager.createTempFile(-1, null, "action", "ser", deleteOnExit);
			return writeObject(obj, file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes a serialized copy of the object to the file and returns the file. */
	protected File writeObject(Object obj, File file) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a new copy of the object written to the file. */
	protected Object readObject(File file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			in.setObjectInputFilter(ActionHandler.ACTION_CLASSES);
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] toBytes(Object obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static Object fromBytes(byte[] data) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			in.setObjectInputFilter(ActionHandler.ACTION_CLASSES);
			return in.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets subclasses call super.finalize() without handling Throwable. */
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}

	public String toString() {
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1) + "[id=" + actionID + " state=" + state + "]";
	}
}
