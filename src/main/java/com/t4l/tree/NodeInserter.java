package com.t4l.tree;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * Inserts a group of nodes into a tree at a given TreePosition.
 */
class NodeInserter implements Runnable
{
	/**
	 * Runs once per instance; the outcome is left in finalPosition, null when no parent would
	 * accept the nodes.
	 */
	DefaultTreeModel model;
	DocumentNode[] child;
	TreePosition position;
	boolean adjustToFit;
	TreePosition finalPosition = null;
	public NodeInserter(DefaultTreeModel model, DocumentNode[] child, TreePosition position, boolean adjustToFit)
	{
		this.model = model;
		this.child = child;
		this.position = position;
		this.adjustToFit = adjustToFit;

		//basic conditions to check before we get rolling
		if(child == null)
		{
			System.err.println("TreePosition: Attempt to insert null child...");
			Thread.dumpStack();
		}
		else
		{
			boolean printedStackTrace = false;

			for(int i=0; i<child.length; i++)
			{
				if(child[i] == null)
				{
					System.err.println("TreePosition: Attempt to insert a null child ("+i+")");

					if(! printedStackTrace)
					{
						printedStackTrace = true;
						Thread.dumpStack();
					}
				}
				else if(child[i] == position.parent)
				{
					System.err.println("TreePosition: Child/Parent: "+child[i]);
					TreePosition.println(child[i]);

					// Inserting a node as its own child is rejected at once; null children are
					// only logged here.
					throw new RuntimeException("Attempt to insert a node into itself.");
				}
			}
		}

		// Checked after the loop, so a null parent with a non-null child first fails at
		// position.parent inside the loop.
		if(position.parent == null)
			throw new RuntimeException("The parent of a TreePosition should not be null.  It may be the root of a TreeModel, or any of its children.");
	}
	public void run()
	{
		//1.) check all the inputs
		boolean exists;

		//1.a) Ideally, we won't be inserting a null child
		exists = false;
		for(int i=0; i<child.length; i++)
			if(child[i] != null)
				exists = true;

		//1.b) Ideally, we'll have something to insert
		if(! exists)
		{
			// An empty or all-null array leaves finalPosition null.
			return;
		}

		//1.c) check to see if the nodes are already at this TreePosition
		//		a boolean variable is set if something is different
		boolean failed = false;

		//1.c.1) Is the parent of the child the same as the position?		
		for(int i=0; i<child.length && ! failed; i++)
			if(child[i].getParent() != position.parent)
				failed = true;

		if(! failed)
		{
			//1.c.2) Are we in the correct location(position) relative to our siblings?
			//		The index of the sibling that we're inserting a node after, or the start index if we're the
			//			node going at the beginning
			int index = 0;

			//Find the sibling after which to insert the node
			if(position.sibling != null)
				index = position.parent.getIndex(position.sibling) + 1;

			//Children already placed before our spot shift the expected index
			for(int i=0; i<child.length; i++)
			{
				// Each child already before the target slot shifts the expected start left by one;
				// e.g. sibling at 2 gives index 3, and one child at 1 moves it to 2.
				int childIndex = (position.parent.getIndex(child[i]));
				if(childIndex != -1)
					if(childIndex <= index)
						index --;
			}

			failed = false;
			for(int i=0; i<child.length; i++)
				if(position.parent.getIndex(child[i]) != i + index)
				{
					failed = true;
				}
		}		
		
		//1.d) If we're all happy, then we're done
		if(! failed)
		{
finalPosition = position;
return ;
		}

		//2.) a node cannot be inserted into a subtree of itself
		for(int i=0; i<child.length; i++)
			if(TreePosition.parentContains(child[i], position.parent))
			{
				throw new RuntimeException("Illegal attempt to insert a node into a subtree of itself.");
			}

		//2.5.) if the parent can't take the children, either search up the tree for one that can or give up
		if(! TreePosition.canAcceptChild(position.parent, child, true))
		{
			if(adjustToFit)
			{
				//walk up the ancestors until one accepts the children
				DocumentNode tempParent=position.parent;

				while(tempParent != null)
				{
					try{
						if(TreePosition.canAcceptChild(tempParent, child, true))
						{
							//insert after the ancestor
							TreePosition p;
							p = TreePosition.forSibling(tempParent);
							// The nodes go after the accepting ancestor as its sibling, not inside
							// it; the false argument disables further adjusting.
							p=p.insertNode(child, model, false);
							if(p != null)
							{
finalPosition = p;
return ;
							}
						}
					}catch(Exception e){
						System.err.println("TreePosition: Attempt to insert \""+child+"\" into \""+tempParent+"\" failed.");
					}
					if(tempParent.getParent() instanceof DocumentNode)
						tempParent = tempParent.getParent();
					else
						tempParent = null;
				}

				System.err.println("We're still in the insertNode() method, but no match was found.");

				finalPosition = null;
				return ;
			}
			else
			{
				System.err.println("We're still in the insertNode() method, and adjustToFit wasn't on.");
				finalPosition = null;
				return ;
			}
		}

		//3.) move the nodes to their new position
		int index = 0;

		try
		{
			//Suspend and resume the events on our moved nodes so we can record one
			//	multiparent event, and then operate on the documents as we see fit	
			Vector suspendedNodes = new Vector();

			//Remove all of the nodes from their parents
			for(int i=0; i<child.length; i++)
			{
				DocumentNode childParent = child[i].getParent();

				//we don't have to remove a child that has no parent to begin with
				if(childParent != null)
				{
					// Each old parent is suspended once so a multi-child move yields one event per
					// parent when resumed.
					boolean hit = suspendedNodes.contains(childParent);
					if(! hit && (childParent instanceof DocumentNode))
					{
						suspendedNodes.add(childParent);
						childParent.suspendListDataEvents();
					}

					if(model != null)
					if(model.getIndexOfChild(childParent.getTreeNodeView(), child[i].getTreeNodeView()) != -1)
						TreePosition.removeNodeFromParent(model, new DocumentNode[]{child[i]});
				}
			}

			try
			{
				//Find the index to insert them at
				if(position.sibling != null)
				{
					index = 0;			
					// The index is recomputed after removal, since removing the moved nodes can
					// shift the sibling's position.
					index = position.sibling.getParent().getIndex(position.sibling) + 1;
				}

				//Insert them using the model
				if(model != null)
				{
					// Inserting in reverse at a fixed index leaves the children in array order.
					for(int i=child.length - 1; i>=0; i--)
						model.insertNodeInto(child[i].getTreeNodeView(), position.parent.getTreeNodeView(), index);
				}
				else
				{
					//insert them directly into the Document
					position.parent.addAll(index, Arrays.asList(child));
				}
			}
			finally
			{
				//make sure we get called back for the changes made above.
				for(int i=0; i<suspendedNodes.size(); i++)
					if(suspendedNodes.get(i) instanceof DocumentNode)
						((DocumentNode) suspendedNodes.get(i)).resumeListDataEvents();

				if((position.parent instanceof DocumentNode))
					position.parent.resumeListDataEvents();
			}

			//refresh the whole structure if the first child was just added to the root
			if(model != null)
			{
				if(position.parent instanceof DocumentNode)
					position.parent.getChildCount();

				int i=position.parent.getChildCount();

				// A root that gets its first child is refreshed as a whole, not by an insert event
				// alone.
				if(position.parent.getParent() == null)
					if(position.sibling == null)
						if(i == 1)
						{
							model.nodeStructureChanged(position.parent.getTreeNodeView());
						}
			}

			finalPosition = position;
			return ;
			}
			catch(RuntimeException e)
			{
boolean describeError = false;
describeError = true;

				if(describeError)
				{
					if(child != null && position.sibling != null && position.parent != null)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("[ ");
						for(int i=0; i<child.length; i++)
						{
							sb.append("\""+child[i].getName()+"\" ("+child[i].getClass().getName()+") ");
						}
						sb.append("]");
						System.err.println("An error occurred while trying to insert "+sb+" into "+position.parent+" ("+position.parent.getClass().getName()+") at index "+index+".  TreePosition = "+position+" sibling.getParent()="+position.sibling.getParent());
					}

					System.err.println("new trace:\n");
	
					TreePosition.println(position.parent);
				}
	
				
				// The original exception is rethrown after logging, so finalPosition stays unset.
				throw e;
			}
		}
	}
