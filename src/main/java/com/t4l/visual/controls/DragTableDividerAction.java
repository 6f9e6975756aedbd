/*
 * Records a drag of a table's row or column dividers as an undoable action. doWork applies the new
 * percentages to either rows or columns, as the rows flag chooses, and keeps the prior ones so
 * undoWork can restore them. Consecutive drags merge into one action that keeps the first drag's
 * old percentages.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;

class DragTableDividerAction extends Action
{
	boolean rows;
	float[] percents;
	float[] oldPercents;
	
	public DragTableDividerAction(InitiatingActionContext context, VisualTable t, boolean rows, float[] percents, Object eventKey) throws LockedException
	{
		super(context, new DocumentNode[]{t}, new DocumentNode[]{t}, new DocumentNode[]{t}, eventKey);
		this.rows = rows;
		this.percents = percents;
	}
	
	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		DragTableDividerAction a = (DragTableDividerAction)earlierAction;
		oldPercents = a.oldPercents;
		return true;
	}

	protected void doWork(ActionContext context) throws Exception
	{
		DocumentNode[] obj = getChangedObjects(context);
		VisualTable t = (VisualTable)obj[0];
		
		// Captured only once, so a merged or redone action still undoes to the percentages from
		// before the first drag.
		if(oldPercents == null)
		{
			if(rows)
				oldPercents = t.getRowPercents();
			else
				oldPercents = t.getColPercents();
		}
		
		if(rows)
			t.setRowPercents(percents);
		else
			t.setColPercents(percents);
	}

	protected void undoWork(ActionContext context) throws Exception
	{
		DocumentNode[] obj = getChangedObjects(context);
		VisualTable t = (VisualTable)obj[0];

		if(rows)
			t.setRowPercents(oldPercents);
		else
			t.setColPercents(oldPercents);
	}
}
