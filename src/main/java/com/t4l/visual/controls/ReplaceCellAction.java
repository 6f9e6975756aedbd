/*
 * Swaps the member in one table cell for another as an undoable action. The replacement is
 * serialized to a file when the action is built, and a fresh copy is read back each time doWork
 * runs. The displaced member is serialized on the first run and read back by undoWork. Every grid
 * slot held by the displaced member is repointed to the new one, so a member spanning several
 * cells is swapped whole.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.io.File;

class ReplaceCellAction extends Action
{
	int row;
	int col;
	File newMember;
	File oldMember;
	
	public ReplaceCellAction(InitiatingActionContext context, VisualTable table, int col, int row, VisualMember newGuy) throws LockedException{
		super(context, new DocumentNode[]{table.getChildAt(col, row), table}, new DocumentNode[]{table}, new DocumentNode[]{table});
		this.col = col;
		this.row = row;
		newMember = writeObject(newGuy, true);
	}

	/**
	 * Never merges, so each replacement is its own undo step.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);

		VisualTable table = null;
		for(int a=0; a<obj.length; a++){
			// Exactly one distinct table may appear among the changed objects; a second one
			// throws.
			if(obj[a] instanceof VisualTable && table != obj[a]){
				if(table != null)
					throw new IllegalArgumentException("You cannot insert a table inside a table.");
				table = (VisualTable)obj[a];
			}
		}
		VisualMember[][] loc = table.getChildLocations();
		int i = table.getIndex(loc[col][row]);
		
		// Saved only on the first run, so a redo does not overwrite the snapshot of the original
		// member.
		if(oldMember == null)
			oldMember = writeObject(table.getChildAt(i), true);
		VisualMember w = loc[col][row];
		table.remove(i);
		VisualMember m = (VisualMember)readObject(newMember);
		table.add(m, col, row);
		for(int y=0; y<loc.length; y++)
			for(int x=0; x<loc[y].length; x++)
				if(loc[y][x] == w)
					loc[y][x] = m;
		table.setChildLocations(loc);
		context.getDocumentEditor().getSelectionModel().setLeadingSelection(m);
		setSelectionAfterAction(new DocumentNode[]{m, table});
	}

	protected void undoWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context, false);
		VisualTable table = null;
		for(int a=0; a<obj.length; a++){
			if(obj[a] instanceof VisualTable && table != obj[a]){
				if(table != null)
					throw new IllegalArgumentException("You cannot insert a table inside a table.");
				table = (VisualTable)obj[a];
			}
		}
		
		VisualMember[][] loc = table.getChildLocations();
		int i = table.getIndex(loc[col][row]);
		VisualMember w = loc[col][row];
		table.remove(i);
		VisualMember m = (VisualMember)readObject(oldMember);
		// Put back at the child index the replaced member had, not appended at the end.
		table.insert(m, i);
		for(int y=0; y<loc.length; y++)
			for(int x=0; x<loc[y].length; x++)
				if(loc[y][x] == w)
					loc[y][x] = m;
		table.setChildLocations(loc);
	}
}
