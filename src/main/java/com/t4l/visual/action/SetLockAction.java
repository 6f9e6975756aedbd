/*
 * Locks or unlocks the selected visual components as one undoable action. The public constructor
 * narrows the selection to lockable VisualComponents before the base class records them. On its
 * first run, doWork snapshots each component's locked, cloneable and protected flags, then applies
 * updateLocks. undoWork writes that snapshot back by component ID, and since concatenateAfter
 * declines to merge, each run stays a separate undo step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SetLockAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Original flag values keyed by component ID. They are filled once, on the first doWork, so a
	 * redo does not replace the pre-action state with the already-changed one; undoWork reads
	 * them.
	 */
	Hashtable<Long, Boolean> originalLocked, originalCloneable, originalProtected;
	boolean newState;

	public SetLockAction(Action.InitiatingActionContext context, boolean newState) throws LockedException {
		this(context, isolateLockableComponents(context.getSelectionModel().getSelection()), newState);		
	} 

	protected SetLockAction(Action.InitiatingActionContext context, DocumentNode[] obj, boolean newState) throws LockedException {
		super(context, obj);
		this.newState = newState;
		// An empty changed-object list, such as a selection with no lockable VisualComponent,
		// fails here with a RuntimeException instead of yielding an action that does nothing.
		if (getChangedObjects(context).length == 0) {
			throw new RuntimeException("No objects in the selection were VisualComponents, or the selection was empty.");
		} // endif
	} // end constructor

	public boolean abortIfLocked() { return false; }
	
	/**
	 * Keeps, in input order, only elements that are VisualComponents and report isLockable, then
	 * passes that list through DocumentNodeUtils.filterRootObjects.
	 */
	protected static DocumentNode[] isolateLockableComponents(DocumentNode[] obj){
		List<DocumentNode> lockableComponents = new ArrayList<DocumentNode>();
		for (int i = 0; i < obj.length; i++){
			if (obj[i] instanceof VisualComponent && obj[i].isLockable()) {
				lockableComponents.add(obj[i]);
			} // end if
		} // end i loop
		return DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.toDocumentNodeArray(lockableComponents));
	} // end method	

	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	} // end method concatenateAfter(ActionContext,Action)

	public void doWork(ActionContext context) {

		DocumentNode[] obj = getChangedObjects(context);

		if (originalLocked == null) {
			originalLocked = new Hashtable<Long, Boolean>();
			originalCloneable = new Hashtable<Long, Boolean>();
			originalProtected = new Hashtable<Long, Boolean>();
			for (int i = 0; i < obj.length; i++) {
				VisualComponent component = (VisualComponent) obj[i];
				originalLocked.put(component.getID(), component.isLocked());
				originalCloneable.put(component.getID(), component.isCloneable());
				originalProtected.put(component.getID(), component.isProtected());
			} // end i loop
		} // endif

		for (int i = 0; i < obj.length; i++) {
			VisualComponent component = (VisualComponent) obj[i];
			updateLocks(component, this.newState);
		} // end i loop

	} // end doWork(ActionContext)

	public void undoWork(ActionContext context) {

		Object[] obj = getChangedObjects(context);

		for (int i = 0; i < obj.length; i++) {
			VisualComponent component = (VisualComponent) obj[i];
			component.setLocked(originalLocked.get(component.getID()).booleanValue());
			component.setCloneable(originalCloneable.get(component.getID()).booleanValue());
			component.setProtected(originalProtected.get(component.getID()).booleanValue());
		} // end i loop

	} // end undoWork(ActionContext)

	protected void updateLocks(VisualComponent component, boolean newState) {
		// Because && binds tighter than ||, this reads as (not cloneable and lock state differs)
		// or (locking and cloneable). Locking a cloneable component sets locked and clears
		// cloneable and protected. Unlocking a cloneable component leaves it untouched, and so
		// does asking for the state a non-cloneable component already has.
		if (!component.isCloneable() && component.isLocked() != newState || newState && component.isCloneable()) {
			component.setLocked(newState);
			component.setCloneable(false);
			component.setProtected(false);
		} // end if
	} // end method updateLocks(VisualComponent,boolean)

} // end class SetLockAction
