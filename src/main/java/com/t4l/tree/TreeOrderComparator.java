/*
 * Sorts children of one parent by their index in it; a TreeNode that is not a child of that parent
 * makes compare throw IllegalArgumentException.
 */
package com.t4l.tree;

import java.util.Comparator;

import javax.swing.tree.TreeNode;

public class TreeOrderComparator implements Comparator
{
	TreeNode parent;
	public TreeOrderComparator(TreeNode parent)
	{
		this.parent=parent;
	}
	public int compare(Object obj1,  Object obj2)
	{
		int i1=parent.getIndex((TreeNode)obj1);
		int i2=parent.getIndex((TreeNode)obj2);
		if(i1==-1||i2==-1)
			throw new IllegalArgumentException("Cannot sort these objects, the current TreeOrderComparator is using a different parent node.");
		// Indexes 3 and 1 give 2, so the first object sorts after the second.
		return i1-i2;
	}
	public boolean equals(Object obj1, Object obj2)
	{
		int i1=parent.getIndex((TreeNode)obj1);
		int i2=parent.getIndex((TreeNode)obj2);
		if(i1==-1||i2==-1)
			throw new IllegalArgumentException("Cannot sort these objects, the current TreeOrderComparator is using a different parent node.");
		return i1==i2;
	}
}
