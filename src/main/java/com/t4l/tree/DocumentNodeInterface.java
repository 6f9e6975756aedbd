package com.t4l.tree;

import com.t4l.util.Nameable;
import com.t4l.util.WatchableVector;

import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The views a document node offers of itself, and the visitor used to walk a tree of nodes.
 */
public interface DocumentNodeInterface extends Nameable
{
	/** Called for each node of a walk; returning false stops the walk. */
	public static interface Visitor
	{
		public boolean visit(DocumentNode node);
	}

	/** A view of a node as a vector of its children. */
	@SuppressWarnings("rawtypes")
	public static abstract class WatchableVectorView extends WatchableVector
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The node whose children this vector shows.
		 */
		public abstract DocumentNode getDocumentNode();
	}

	/** A view of a node as a Swing tree node. */
	public static interface TreeNodeView extends MutableTreeNode
	{
		/**
		 * Maps a Swing node back to its document node.
		 * DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray relies on every TreeNode passed
		 * to it being a TreeNodeView.
		 */
		public DocumentNode getDocumentNode();

		public String getName();

		public boolean isRenameable();

		public boolean setName(String newName);

		public boolean canAcceptChild(TreeNode node);
	}

	/** A view of a node as a list model of its children. */
	public static interface ListModelView extends ListModel
	{
		public DocumentNode getDocumentNode();
	}

	/** A snapshot of the order, selection and expansion of a tree of nodes. */
	public static interface TreeState
	{
		public void restore(DocumentNode root);

		public void restore(DocumentNode root, JTree tree);

		/**
		 * Each of the three parts can be restored on its own.
		 */
		public void restore(DocumentNode root, JTree tree, boolean restoreOrder, boolean restoreSelectedState,
				boolean restoreExpandedState);
	}

	public boolean accept(Visitor visitor);

	public WatchableVectorView getWatchableVectorView();
}
