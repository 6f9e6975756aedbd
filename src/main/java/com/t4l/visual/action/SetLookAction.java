/*
 * Replaces the look of visual members for a set of mouse states as an undoable action, either
 * wholesale or only for named parts. doWork first snapshots a clone of every member's look per
 * state into oldLooks. It then installs either a fresh clone of the new look or a clone of the
 * current look with chosen parts copied in, and moves transforms onto the old corners. undoWork
 * puts the snapshot looks back, and consecutive actions on the same mouse states merge by sharing
 * the earliest snapshot.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.util.EnumSet;
import java.util.Hashtable;

public class SetLookAction extends Action {

	Look newLook;
	/**
	 * Maps "ID state" strings to cloned original looks. A member with ID 42 gives one key per
	 * state: "42 " followed by that state's text.
	 */
	Hashtable oldLooks;
	final EnumSet<VisualMember.MouseState> mouseStates;
	/**
	 * Names of the look parts to copy, compared without regard to case; null means the whole look
	 * is replaced.
	 */
	String[] elements;

	public SetLookAction(InitiatingActionContext context, VisualMember[] members, Look newLook,
			EnumSet<VisualMember.MouseState> mouseStates, Object eventKey) throws LockedException {
		this(context, members, newLook, null, mouseStates, eventKey);
	} // end constructor

	public SetLookAction(InitiatingActionContext context, VisualMember[] members, Look newLook, String[] elements,
			EnumSet<VisualMember.MouseState> mouseStates, Object eventKey) throws LockedException {
		super(context, members, eventKey);
		this.newLook = newLook;
		this.elements = elements;
		this.mouseStates = mouseStates;
	} // end constructor

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetLookAction other = (SetLookAction) earlierAction;
		// Merging happens only for an identical set of mouse states. The earlier snapshot is
		// adopted, so undoing the merged action returns to the looks from before the first one.
		if (!mouseStates.equals(other.mouseStates))
			return false;
		if (other.oldLooks != null)
			this.oldLooks = other.oldLooks;
		return true;
	} // end concatenateAfter

	protected void doWork(ActionContext context) throws Exception {
		DocumentNode[] objects = getChangedObjects(context);
		if (oldLooks == null) {
			oldLooks = new Hashtable();
			for (int i = 0; i < objects.length; i++) {
				VisualMember member = (VisualMember) objects[i];
				for (VisualMember.MouseState state : mouseStates) {
					Look look = member.getLook(state);
					// Stored as a clone so that later edits to the member's live look do not alter
					// the snapshot.
					look = (Look) look.clone();
					oldLooks.put(objects[i].getID() + " " + state, look);
				} // next mouse state
			} // end i loop
		}
		if (elements == null) {
			for (int i = 0; i < objects.length; i++) {
				VisualMember member = (VisualMember) objects[i];
				for (VisualMember.MouseState state : mouseStates) {
					// A fresh clone for each member and state keeps members from sharing one Look
					// instance.
					Look newLookCopy = (Look) newLook.clone();
					Look origLook = member.getLook(state);
					calibrateTransform(member, origLook, newLookCopy);
					member.setLook(state, newLookCopy);
				} // next mouse state
			} // next member
		} else {
			for (int j = 0; j < objects.length; j++) {
				VisualMember member = (VisualMember) objects[j];
				for (VisualMember.MouseState state : mouseStates) {
					Look origLook = member.getLook(state);
					// Starts from the member's current look so that unlisted parts keep their
					// values; names in elements that match no branch are ignored.
					Look newLook = (Look) origLook.clone();
					for (int i = 0; i < elements.length; i++) {
						if (elements[i].equalsIgnoreCase("border")) {
							newLook.setBorder(this.newLook.getBorder());
						} else if (elements[i].equalsIgnoreCase("edge")) {
							newLook.setEdge(this.newLook.getEdge());
						} else if (elements[i].equalsIgnoreCase("effect")) {
							newLook.setEffect(this.newLook.getEffect());
						} else if (elements[i].equalsIgnoreCase("image-filter")) {
							newLook.setImageFilter(this.newLook.getImageFilter());
						} else if (elements[i].equalsIgnoreCase("mask")) {
							newLook.setMask(this.newLook.getMask());
						} else if (elements[i].equalsIgnoreCase("transform")) {
							newLook.setTransform(this.newLook.getTransform());
							// Runs after the transform is copied, so the copied transform is moved
							// onto the old look's corners.
							calibrateTransform(member, origLook, newLook);
						} // endif
					} // next element to copy
					member.setLook(state, newLook);
				} // next mouse state
			} // end j loop
		} // endif
	} // end doWork(ActionContext)

	/**
	 * Copies the four corner points of the old look's transform onto the new look's transform,
	 * changing that transform in place.
	 */
	protected void calibrateTransform(VisualMember member, Look oldLook, Look newLook) {
		// keep the corners of the old transform on the new transform
		LookTransform oldTransform = oldLook.getTransform();
		LookTransform newTransform = newLook.getTransform();
		Point2D topLeft = oldTransform.getTopLeft();
		Point2D topRight = oldTransform.getTopRight();
		Point2D bottomLeft = oldTransform.getBottomLeft();
		Point2D bottomRight = oldTransform.getBottomRight();
		newTransform.setCorners(topLeft, topRight, bottomLeft, bottomRight);
	}

	protected void undoWork(ActionContext context) throws Exception {
		DocumentNode[] objects = getChangedObjects(context);
		for (int i = 0; i < objects.length; i++) {
			VisualMember member = (VisualMember) objects[i];
			for (VisualMember.MouseState state : mouseStates) {
				Look oldLook = (Look) oldLooks.get(objects[i].getID() + " " + state);
				member.setLook(state, oldLook);
			} // next mouse state
		} // end i loop
	} // end undoWork(ActionContext)
} // end class SetLookAction
