/*
 * Moves, rotates or resizes visual members with a RectangularTransform, and undoes by copying back
 * clones saved before the first run. Consecutive actions of this kind concatenate: the later one
 * inherits the earlier one's original rectangle and clones, so each run restores the originals and
 * then applies its own transform. Locked members are unlocked for each change and relocked
 * afterwards. The required locks cover every descendant of the changed nodes.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.geom.RectangularTransform;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.text.TextRules;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * RectangularTransformActions are AsynchronousActions that
 * get submitted to perform geometric transformation that
 * are bounded by a rectangle.  For example - moving,
 * rotating or resizing.
 * 
 * Locks: get locks for all objects that are descendants
 * of the objects specified...
 */
public class RectangularTransformAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;

	Rectangle2D originalRectangle;

	RectangularTransform transform;

	/**
	 * Clones of each member keyed by ID, taken before any transform. This stays null until the
	 * first doWork unless original state was passed in.
	 */
	Hashtable<Long,DocumentNode> originalMembers;

	int resizeHandle;
	
	public RectangularTransformAction(
			InitiatingActionContext actionContext,
			VisualMember[] members,
			Rectangle2D originalRect,
			RectangularTransform transform, 
			Object originalState,
			int resizeHandle,
			Object eventKey)
			throws LockedException {
		super(actionContext, members, eventKey);
		this.originalRectangle = new SerializableRectangle2D(
				originalRect);
		// Kept as a clone rather than the caller's object.
		this.transform = (RectangularTransform) transform
				.clone();
		this.resizeHandle = resizeHandle;
		originalMembers = (Hashtable) originalState;
	}

	public Object getOriginalState() {
		return originalMembers;
	}

	@Override
	public boolean abortIfLocked() {
		return false;
	}

	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		// The cast assumes the earlier action is also a RectangularTransformAction. Inheriting its
		// originals makes undo return to the state before the first transform of the chain, not
		// just before this one.
		RectangularTransformAction prev = (RectangularTransformAction) earlierAction;
		originalRectangle = prev.originalRectangle;
		if (prev.originalMembers != null) {
			originalMembers = prev.originalMembers;
		}
		return true;
	}

	/**
	 * IDs of members that were locked when prepAndUnlock last ran; null if none were.
	 */
	HashSet<Long> lockedNodes = null;

	private void prepAndUnlock(DocumentNode[] nodes) {
		lockedNodes = null;
		for (int i = 0; i < nodes.length; i++) {
			VisualMember member = (VisualMember) nodes[i];
			if (member.isLocked()) {
				if (lockedNodes == null) {
					lockedNodes = new HashSet();
				}
				lockedNodes.add(new Long(member.getID()));
				// Unlocked so the transform or assign can change the member; restoreLockedState
				// relocks exactly these IDs.
				member.setLocked(false);
			}
		}
	}

	private void restoreLockedState(DocumentNode[] nodes) {
		for (int i = 0; i < nodes.length && lockedNodes != null; i++) {
			VisualMember member = (VisualMember) nodes[i];
			if (lockedNodes.contains(new Long(member.getID()))) {
				member.setLocked(true);
			}
		}
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		DocumentNode[] changed = getChangedObjects(context, false);
		return DocumentNodeLock.lockDescendants(changed);
	}

	protected void doWork(ActionContext context) {
		DocumentNode[] nodes = getChangedObjects(context);
		prepAndUnlock(nodes);
		HashSet<Long> outerLockedNodes = lockedNodes;
		try {
			// On the first run every member is snapshotted. On later runs (redo, or after
			// concatenation) members are reset to the snapshot first, so the transform applies to
			// the originals rather than stacking on an earlier result.
			if (originalMembers == null) {
				originalMembers = new Hashtable();
				for (int i = 0; i < nodes.length; i++)
				{
					VisualMember member = (VisualMember) nodes[i];
					originalMembers.put(member.getID(), member.cloneNode());
				}
			}
			else
			{
				// Runs inside the outer unlocked state; the nested unlock/restore resets
				// lockedNodes, so the outer set is put back before restoring in finally.
				undoWork(context);
			}
	
			for (int i = 0; i < nodes.length; i++) {
				VisualMember member = (VisualMember) nodes[i];
				transform(member, transform);
			}
	
		}
		finally
		{
			lockedNodes = outerLockedNodes;
			restoreLockedState(nodes);
		}
	}

	protected void transform(VisualMember member, RectangularTransform transform) {
		VisualCanvas canvas = member.getCanvas();
		// Text boxes and bubbles are resized through TextRules using the dragged handle; other
		// members transform themselves.
		if (member instanceof VisualTextBox) {
			TextRules.get().doResize((VisualTextBox) member, canvas, transform,
					resizeHandle);
		} else if (member instanceof VisualTextBubble) {
			TextRules.get().doResize((VisualTextBubble) member, canvas, transform,
					resizeHandle);
		} else {
			member.transform(transform);
		}
	}

	protected void undoWork(ActionContext context) {
		DocumentNode[] nodes = getChangedObjects(context);
		prepAndUnlock(nodes);
		try {
			for (int i = 0; i < nodes.length; i++) {
				VisualMember member = (VisualMember) nodes[i];
				Long key = new Long(member.getID());
				VisualMember copy = (VisualMember) originalMembers.get(key);
				// Each changed member is expected to have a clone in originalMembers under its ID.
				member.assign(copy);
			}
		}
		finally {
			restoreLockedState(nodes);
		}
	}
}
