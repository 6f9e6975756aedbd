/*
 * Walks a DocumentNode tree depth-first in pre-order: next returns the current node, then advances
 * to its first child, else its next sibling, else an ancestor's next sibling.
 */
package com.t4l.tree;

import java.util.Iterator;

public class TreeIterator implements Iterator<DocumentNode>
{
	DocumentNode current;
	public TreeIterator(DocumentNode node)
	{
		current=node;
	}
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
	public boolean hasNext()
	{
		return current!=null;
	}
	public DocumentNode next()
	{
		DocumentNode returnValue=current;
		iterate();
		return returnValue;
	}
	private void iterate()
	{
		if(current.getChildCount()>0)
		{
			current=current.getChildAt(0);
		}
		else
		{
			iterateOver();
		}
	}
	/**
	 * The recursion climbs past exhausted parents and stops only at a parentless node, so a start
	 * node below the root also yields the nodes after its own subtree.
	 */
	private void iterateOver()
	{
		DocumentNode parent=current.getParent();
		if(parent==null)
		{
			current=null;
			return;
		}
		int index=parent.getIndex(current);
		if(index+1<parent.getChildCount())
		{
			current=parent.getChildAt(index+1);
		}
		else
		{
			current=parent;
			iterateOver();
		}
	}
}
