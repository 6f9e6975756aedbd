/*
 * Reorders a group of sibling document nodes within their shared parent as an undoable action,
 * moving them up, down, to the front, to the back or to a given index. The constructors reduce the
 * selection to root objects, require it to be non-empty with one common parent, and keep only the
 * parent's ID, so the parent is looked up again from the document each time the action runs.
 * doWork records the children's order before and after the move, and undoWork replays that
 * permutation backwards, so doWork must run before undoWork.
 */
package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualMember;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

public class ChangeOrderAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;
	/**
	 * type holds one of these codes; any other value matches no case in doWork, which then leaves
	 * the order unchanged but still records before and after.
	 */
	public final static int TYPE_MOVE_UP = 0, TYPE_MOVE_DOWN = 1, TYPE_TO_FRONT = 2, TYPE_TO_BACK = 3, TYPE_TO_INDEX = 4;
	int type;
	/**
	 * Read only by TYPE_TO_INDEX; constructors without an insertAt argument leave it at 0.
	 */
	int insertAt;
	long parentID;
	/**
	 * before holds 0..n-1, and after[a] is the old index of the child now at position a. With
	 * children A,B,C and C sent to the front, after becomes [2,0,1].
	 */
	Vector<Integer> before, after;

	public ChangeOrderAction(InitiatingActionContext context, int type, DocumentNode selection [])
			throws LockedException {
		super(context, DocumentNodeUtils.filterRootObjects(selection));
		this.type = type;
		DocumentNode obj [] = getChangedObjects(context);
		if (obj.length == 0) {
			throw new RuntimeException("At least one object must be selected");
		}
	
		DocumentNode parent = obj[0].getParent();
		parentID = parent.getID();
		for (int a = 0; a < obj.length; a++) {
			// Reference comparison against the first node's parent; one node with another parent
			// rejects the whole selection.
			if (obj[a].getParent() != parent) {
				throw new RuntimeException(
						"All the elements of a  move up/move down command must share the same parent.");
			}
		}
	}

	public ChangeOrderAction(InitiatingActionContext context, ApplicationFrame f, int type) throws LockedException {
		this(context, type, f.getDocumentEditor().getSelectionModel().getSelection());

	}

	public ChangeOrderAction(InitiatingActionContext context, ApplicationFrame f, int type, int insertAt)
			throws LockedException {
		this(context, f, type);
		this.insertAt = insertAt;
	}

	public ChangeOrderAction(InitiatingActionContext context, int type, DocumentNode selection [], int insertAt)
			throws LockedException {
		this(context, type, selection);
		this.insertAt = insertAt;
	}
	public List<? extends Lock> getRequiredLocks(ActionContext context){
		// The lock covers the parent's children rather than only the selected nodes, because a
		// move can change the index of every sibling.
		DocumentNode parent = context.getDocument().getObjectByID(parentID);
		return Arrays.asList(new DocumentNodeLock.LockChildren(parent));
	}
	@Override
	public boolean concatenateAfter(ActionContext context, Action a) {
		return false;
	}

	@Override
	public boolean isVisual(ActionContext context) {
		return isVisual(getChangedObjects(context));
	}
	
	public static boolean isVisual(Object [] obj){
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualMember) {
				return true;
			}
		}
	return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doWork(ActionContext context) {
		DocumentNode obj [] = getChangedObjects(context);
		DefaultTreeModel treeModel = ((ApplicationFrame) context.getDocumentEditor().getRootFrame()).getTreeModel();
		DocumentNode parent = context.getDocument().getObjectByID(parentID);
		parent.sortChildren(obj);
		// Maps each child to its pre-move index, so the new order can later be written as a list
		// of old indices.
		Hashtable<DocumentNode, Integer> temp = new Hashtable<DocumentNode, Integer>();
		before = new Vector<Integer>();
		for (int a = 0; a < parent.getChildCount(); a++) {
			temp.put(parent.getChildAt(a), a);
			before.add(a);
		}
		switch (type) {
			case TYPE_MOVE_UP: {
				parent.moveUp(obj, treeModel);
				break;
			}
			case TYPE_MOVE_DOWN: {
				parent.moveDown(obj, treeModel);
				break;
			}
			case TYPE_TO_FRONT: {
				parent.toFront(obj, treeModel);
				break;
			}
			case TYPE_TO_BACK: {
				parent.toBack(obj, treeModel);
				break;
			}
			case TYPE_TO_INDEX: {
				parent.toIndex(obj, insertAt, treeModel);
				break;
			}
		}
		after = new Vector<Integer>();
		for (int a = 0; a < parent.getChildCount(); a++) {
			Integer i = temp.get(parent.getChildAt(a));
			after.add(i);
		}
		setSelectionAfterAction(obj);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void undoWork(ActionContext context) {
		DefaultTreeModel treeModel = ((ApplicationFrame) context.getDocumentEditor().getRootFrame()).getTreeModel();
		Hashtable<Integer, DocumentNode> temp = new Hashtable<Integer, DocumentNode>();
		DocumentNode obj [] = getSelectionAfterAction(context);
		DocumentNode parent = context.getDocument().getObjectByID(parentID);
		// Rebuilds a map from old index to the node now holding it. With after [2,0,1] and
		// children C,A,B, this gives 0→A, 1→B, 2→C. This assumes the parent has the same children
		// as when doWork finished.
		for (int a = 0; a < after.size(); a++) {
			Integer i = after.get(a);
			temp.put(i, parent.getChildAt(a));
		}
		// Walks the original positions in order and moves whichever node belongs there. Continuing
		// the example, A is moved to 0, giving A,C,B, then B is moved to 1, giving A,B,C, and
		// position 2 already holds C.
		for (int a = 0; a < before.size(); a++) {
			Integer i = before.get(a);
			DocumentNode currentChild = parent.getChildAt(a);
			DocumentNode intendedChild = temp.get(i);
			if (currentChild != intendedChild) {
				TreePosition.removeNodeFromParent(treeModel, new DocumentNode[] { intendedChild});
				TreePosition p = TreePosition.forChildIndex(parent, a);
				p.insertNode(intendedChild, treeModel, false);
			}
		}
		setSelectionBeforeAction(obj);

	}

}
