/*
 * Deletes either a whole path or a single point of a shape. Undo restores the shape from a copy
 * written to a file before the first deletion.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.io.File;

public class RemovePointAction extends Action {

	int selectedPoint;
	
	int selectedPath;
	
	public RemovePointAction(InitiatingActionContext actionContext,
			VisualShape s, int selectedPath, Object eventKey) throws LockedException {
		// A point index of -1 marks the whole path at selectedPath for deletion.
		this(actionContext, s, selectedPath, -1, eventKey);
	}
	
	File oldCopy;

	public RemovePointAction(InitiatingActionContext actionContext,
			VisualShape s, int selectedPath, int selectedPoint, Object eventKey) throws LockedException {
		super(actionContext, new DocumentNode[] {s}, eventKey);
		this.selectedPath = selectedPath;
		this.selectedPoint = selectedPoint;
	}

	@Override
	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	@Override
	public void doWork(ActionContext context) {
		Object[] obj = getChangedObjects(context);
		VisualShape s = (VisualShape) obj[0];
		// The copy is written only on the first run; redo reuses the copy of the unedited shape.
		if (oldCopy == null){
			oldCopy = writeObject(s, true);
		}
		if (selectedPoint == -1){
			s.deletePath(selectedPath);
		}
		else{
			s.deletePoint(selectedPoint, selectedPath);
		}
	}

	@Override
	public void undoWork(ActionContext context) {
		Object[] obj = getChangedObjects(context);
		VisualShape s = (VisualShape) obj[0];
		s.assign(readObject(oldCopy));
	}

}
