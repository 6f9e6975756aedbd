/*
 * Moves tree nodes to a new TreePosition and records the tree state of an ancestor before and
 * after the move. Undo and redo then restore whole states instead of repeating the move. The first
 * doWork inserts the nodes, drops the node and position references, and captures the after state.
 * Later runs and undo look the ancestor up by ID and restore a saved state.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.action.ChangeOrderAction;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

public class ReorderAction extends Action {

	DocumentNode.TreeState treeStateBefore;

	DocumentNode.TreeState treeStateAfter;

	long commonParentID;

	JTree tree;

	transient TreePosition position;

	transient DocumentNode[] nodes;

	public ReorderAction(InitiatingActionContext actionContext,
			DocumentNode[] nodes, TreePosition position, JTree tree)
			throws LockedException {
		super(actionContext, nodes);
		DocumentNode commonParent = TreePosition.findCommonParent(nodes);
		// Climbs up to three levels above the nodes' common parent, never past a node with no
		// parent. The second step also doesn't climb from the JTree model's root.
		if (commonParent.getParent() != null) {
			commonParent = commonParent.getParent();
		}
		if (commonParent.getParent() != null
				&& commonParent != tree.getModel().getRoot()) {
			commonParent = commonParent.getParent();
		}
		if (commonParent != null && commonParent.getParent() != null) {
			commonParent = commonParent.getParent();
		}
		treeStateBefore = commonParent.createTreeState(tree);
		commonParentID = commonParent.getID();
		this.position = position;
		this.nodes = nodes;
		this.tree = tree;
	}
	
	public boolean isVisual(ActionContext context){
		return ChangeOrderAction.isVisual(getChangedObjects(context));
	}

	protected void doWork(ActionContext context) throws Exception {
		DocumentNode commonParent = context.getDocument()
				.getObjectByID(commonParentID);
		if (treeStateAfter == null) {
			for (int i = nodes.length - 1; i >= 0; i--) {
				position.insertNode(nodes[i], (DefaultTreeModel) tree
						.getModel(), true);
			}
			nodes = null;
			position = null;
			// The before state is reapplied onto the new order with extra flags. The result is
			// captured as the after state that redo restores.
			commonParent.restoreTreeState(treeStateBefore, tree, false, true, true);
			treeStateAfter = commonParent.createTreeState(tree);
		} else {
			commonParent.restoreTreeState(treeStateAfter, tree);
		}
	}

	protected void undoWork(ActionContext context) throws Exception {
		DocumentNode commonParent = context.getDocument()
				.getObjectByID(commonParentID);
		commonParent.restoreTreeState(treeStateBefore, tree);
	}

	@Override
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return false;
	}
}
