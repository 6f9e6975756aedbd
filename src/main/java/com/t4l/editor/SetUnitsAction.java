package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.math.UnitConversion;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

/**
 * Undoable action that sets the measuring units of canvases, remembering each canvas's former
 * units for undo.
 */
public class SetUnitsAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;

	final UnitConversion.Unit newUnits;

	/**
	 * The former units are keyed by node ID. The table is null until the first doWork.
	 */
	Hashtable<Long, UnitConversion.Unit> originals;

	public SetUnitsAction(Action.InitiatingActionContext context, VisualCanvas[] canvases, UnitConversion.Unit units)
			throws LockedException {
		super(context, canvases);
		this.newUnits = units;
	}

	/** Units are a setting of the page, so locked pages can be changed too. */
	public boolean abortIfLocked() {
		return false;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// The action is never merged with an earlier one, so each change of units is its own undo
		// step.
		return false;
	}

	protected void doWork(ActionContext context) {
		DocumentNode[] obj = getChangedObjects(context);
		// The former units are taken only on the first run, so a redo keeps the originals.
		if (originals == null) {
			originals = new Hashtable<Long, UnitConversion.Unit>();
			// The cast relies on every changed object being one of the VisualCanvas objects given
			// to the constructor.
			for (int i = 0; i < obj.length; i++)
				originals.put(obj[i].getID(), ((VisualCanvas) obj[i]).getUnits());
		}
		for (int i = 0; i < obj.length; i++)
			((VisualCanvas) obj[i]).setUnits(newUnits);
	}

	protected void undoWork(ActionContext context) {
		DocumentNode[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			// A canvas with no recorded units is left as it is.
			UnitConversion.Unit u = originals.get(obj[i].getID());
			if (u != null)
				((VisualCanvas) obj[i]).setUnits(u);
		}
	}
}
