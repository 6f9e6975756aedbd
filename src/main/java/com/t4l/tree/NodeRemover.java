package com.t4l.tree;

import javax.swing.tree.DefaultTreeModel;

/**
 * Removes a group of nodes from their parents, through the tree model when there is one.
 */
class NodeRemover implements Runnable
{
	/**
	 * May be null; nodes are then removed directly and no model events are sent.
	 */
	DefaultTreeModel model;
	DocumentNode[] node;

	public NodeRemover(DefaultTreeModel model, DocumentNode[] node)
	{
		this.model = model;
		this.node = node;
	}

	public void run()
	{
		// Nodes are removed in array order.
		for (int i = 0; i < node.length; i++)
		{
			// Nulls and nodes without a parent are skipped, so running this again does nothing.
			if (node[i] == null || node[i].getParent() == null)
				continue;
			// The parent is read before removal, because afterwards getParent no longer returns
			// it.
			DocumentNode parent = node[i].getParent();
			// The model is only told about nodes it holds, so that its events match its tree.
			if (model != null && model.getIndexOfChild(parent.getTreeNodeView(), node[i].getTreeNodeView()) != -1)
				model.removeNodeFromParent(node[i].getTreeNodeView());
			else
				node[i].removeFromParent();
		}
	}
}
