package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Replaces each selected VisualGroup with its members at the same place in its canvas; any objects
 * that are not groups are dropped.
 */
public class UngroupAction extends AsynchronousAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Two passes: the first counts the matches so the array can be sized exactly, and the second
	 * fills it. The input order is kept.
	 */
	public static VisualGroup[] isolateVisualGroups(Object[] o)
	{
		int ctr = 0;
		for (int i=0; i<o.length; i++)
		{
			if (o[i] instanceof VisualGroup)
				ctr++;
		}
		VisualGroup[] groups = new VisualGroup[ctr];
		ctr = 0;
		for (int i=0; i<o.length; i++)
		{
			if (o[i] instanceof VisualGroup)
				groups[ctr++] = (VisualGroup) o[i];
		}
		return groups;
	}

	Action.ChildData[] originals;

	public UngroupAction(InitiatingActionContext ctx, Object[] obj)
		throws LockedException
	{
		super(ctx, isolateVisualGroups(obj));

		if (getChangedObjects(ctx).length == 0)
			throw new RuntimeException("No objects were provided to ungroup.");
	}

	protected void doWork(ActionContext ctx)
		throws Exception
	{
		DocumentNode[] obj = getChangedObjects(ctx);
		Vector newSelection = new Vector();

		originals = new Action.ChildData[obj.length];

		// Collect which canvases are involved in this ungrouping.
		HashSet canvases = new HashSet();
		for (int i=0; i<obj.length; i++)
		{
			VisualCanvas vc = ((VisualGroup) obj[i]).getCanvas();
			if (!canvases.contains(vc))
				canvases.add(vc);
		}

		boolean sorted = false;
		for (Iterator canvasIterator = canvases.iterator();
			canvasIterator.hasNext(); )
		{
			VisualCanvas vc = (VisualCanvas) canvasIterator.next();

			// Sort the group objects into tree order.
			if (!sorted)
			{
				sorted = true;
				// The array is sorted only once, using the first canvas's root, so that
				// originals[i] keeps lining up with obj[i] on every canvas.
				obj = vc.getVisualRoot().sortChildren(obj);
			}

			// Cycle backward through the groups, so that inserting the
			// children of one group doesn't shift the indices of the groups
			// in front of it.
			for (int i=obj.length - 1; i>=0; i--)
			{
				VisualGroup g = (VisualGroup) obj[i];
				if (g.getCanvas() == vc)
				{
					// Remove from parent
					originals[i] = new Action.ChildData(g);
					// The index must be read before remove, because after removal the group is no
					// longer found in vc.
					int index = vc.getIndex(g);
					originals[i].remove(ctx);

					// Ungroup it
					VisualMember[] members = g.ungroup();

					// Insert the children at the proper indices in the canvas's tree.
					for (int b=0; b<members.length; b++)
					{
						// Member b goes to index + b, so the members take over the group's slot in
						// their own order.
						TreePosition position = TreePosition.forChildIndex(vc, index + b);
						position.insertNode(members[b], getTreeModel(ctx), false);
						newSelection.add(members[b]);
					}
				}
			}
		}

		setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(newSelection));
	}

	protected void undoWork(ActionContext ctx)
		throws Exception
	{
		DocumentNode[] obj = getSelectionAfterAction(ctx);

		// Remove the new objects from the tree
		TreePosition.removeNodeFromParent(getTreeModel(ctx), obj);

		// Insert the old set into the tree
		DocumentNode[] newSelection = new DocumentNode[originals.length];
		// Groups are reinserted in ascending order. This matters because doWork removed them in
		// descending order.
		for (int i=0; i<originals.length; i++)
		{
			DocumentNode n = originals[i].reinsert(ctx);
			newSelection[i] = n;
		}
		setSelectionBeforeAction(newSelection);
	}

	protected boolean concatenateAfter(ActionContext ctx, Action earlierAction)
	{
		return false;
	}
}
