/*
 * Filters a selection down to transformable visual members, pairs each member with one transform,
 * and on doWork either replaces each member's transform or concatenates onto it. On the first
 * doWork it clones every member into originals; on later runs each member is first restored from
 * that snapshot, so redo applies the transform once rather than compounding it. When any member's
 * canvas constrains its children, every resulting outline is checked against the canvas bounds
 * before any member is changed. undoWork assigns each member back from its snapshot, and
 * concatenateAfter carries an earlier action's snapshot forward when actions merge.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Collection;

/**
 * Transforms visual members.
 * 
 * Only members that are transformable (and are not VisualTextBoxes) are
 * changed. Accepts an array of new transforms when more than one object is
 * selected; a single transform is applied to every member.
 */

public class SetTransformAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;

	/**
	 * The transforms to apply, one per changed member. When
	 * <code>replace</code> is true they write over the existing transforms,
	 * otherwise they are concatenated to them.
	 */

	AffineTransform newTransform[];
	boolean replace;

	/**
	 * Per-member snapshot of the prior state, in the same order as the changed objects. Entries
	 * are DocumentNode clones, or Files that undoWork reads back. It is null until the first
	 * doWork, unless a state was passed to the constructor.
	 */
	Object originals[];

	public SetTransformAction(DocumentEditor docEditor,
			DocumentNode selection[]) throws LockedException {
		// With the identity transform and replace set to true, this resets every transformable
		// member's transform to identity.
		this(docEditor, selection, new AffineTransform(), true, null, null);
	}

	/**
	 * Deep-copies each element so later edits to the caller's transforms cannot reach this action;
	 * a null element throws NullPointerException.
	 */
	public static AffineTransform[] clone(final AffineTransform transforms[]) {
		final AffineTransform copies[] = new AffineTransform[transforms.length];
		for (int i = 0; i < transforms.length; i++)
			copies[i] = (AffineTransform) transforms[i].clone();
		return copies;
	}

	public static AffineTransform[] clone(final AffineTransform t,
			int arraySize) {
		// Makes arraySize independent clones of t; for example, arraySize 3 gives three separate
		// objects, not one shared reference.
		final AffineTransform copies[] = new AffineTransform[arraySize];
		for (int i = 0; i < copies.length; i++)
			copies[i] = (AffineTransform) t.clone();
		return copies;
	}

	/**
	 * Isolates the members which accept transform changes: VisualMembers that
	 * implement CanTransform and are not VisualTextBoxes.
	 * 
	 * @param obj the nodes to filter
	 * @return the transformable members, in their original order
	 */

	public static VisualMember[] isolateTransformableMembers(
			final DocumentNode obj[]) {
		// The first pass counts matches so the result array has the exact size; the second pass
		// fills it in the same order.
		int ctr = 0;
		for (int i = 0; i < obj.length; i++)
			if (((obj[i] instanceof VisualMember) && (obj[i] instanceof CanTransform) && !(obj[i] instanceof VisualTextBox)))
				ctr++;

		final VisualMember newArray[] = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++)
			if (((obj[i] instanceof VisualMember)
					&& (obj[i] instanceof CanTransform) && !(obj[i] instanceof VisualTextBox)))
				newArray[ctr++] = (VisualMember) obj[i];

		return newArray;
	}

	public static VisualMember[] cloneVisualMembers(final VisualMember m[]) {
		// The result has the same length and order as m, with each entry made by cloneNode.
		final VisualMember m2[] = new VisualMember[m.length];
		for (int i = 0; i < m.length; i++) {
			m2[i] = (VisualMember) m[i].cloneNode();
		}
		return m2;
	}

	public SetTransformAction(DocumentEditor docEditor,
			DocumentNode selection[], AffineTransform newTransform,
			boolean replace, Object originalState, Object eventKey) throws LockedException {
		// Wraps the single transform in a one-element array and gets a fresh context from the
		// editor's action manager; the main constructor then spreads it across the members.
		this(docEditor.getActionManager().newActionContext(), selection,
				new AffineTransform[] { newTransform }, replace, originalState, eventKey);
	}

	public SetTransformAction(Action.InitiatingActionContext context, DocumentNode selection[],
			AffineTransform newTransform[], boolean replace, Object originalState, Object eventKey)
			throws LockedException {
		// The superclass receives only the filtered members, so getChangedObjects returns just the
		// transformable ones.
		super(context, isolateTransformableMembers(selection), eventKey);

		final Object transformable[] = getChangedObjects(context);

		// A single transform is broadcast to every member: 1 transform and 3 members gives an
		// array holding the same object 3 times, which clone() below turns into 3 independent
		// copies.
		if ((newTransform.length == 1) && (transformable.length > 1)) {
			final AffineTransform originalTransform = newTransform[0];
			final AffineTransform array[] = new AffineTransform[transformable.length];
			for (int i = 0; i < array.length; i++)
				array[i] = originalTransform;
			newTransform = array;
		}

		// After broadcasting, the counts must match and there must be at least one member. For
		// example, 2 transforms for 3 members, or an empty filtered selection, prints the three
		// lengths to stderr and throws IllegalArgumentException.
		if (transformable.length != newTransform.length || (transformable.length == 0)) {
			System.err.println("selection.length = " + selection.length);
			System.err.println("transformable.length = "
					+ transformable.length);
			System.err.println("newTransform.length = " + newTransform.length);
			throw new IllegalArgumentException();
		}

		this.newTransform = clone(newTransform);
		this.replace = replace;
		// originalState must be an Object[] or null, or the cast fails; null makes doWork take its
		// own snapshot.
		this.originals = (Object[]) originalState;
	}

	public Object getOriginalState() {
		return originals;
	}

	public boolean concatenateAfter(final Action.ActionContext context, final Action earlierAction) {
		// Assumes the earlier action is also a SetTransformAction. Keeping its snapshot lets
		// undoing the merged action return to the state before the earlier one. The method always
		// accepts the merge.
		final SetTransformAction other = (SetTransformAction) earlierAction;
		if (other.originals != null)
			originals = other.originals;
		return true;
	}

	/**
	 * Locks the changed members and their descendants.
	 */

	public Collection<? extends Lock> getRequiredLocks(final Action.ActionContext context) {
		// Locks each changed member together with its descendants.
		final DocumentNode changed[] = this.getChangedObjects(context, false);
		final Collection<? extends Lock> locks = DocumentNodeLock
				.lockDescendants(changed);
		return locks;
	}

	/**
	 * Applies the new transforms to the changed members. If a member's canvas
	 * constrains its children and a transformed member would lie outside the
	 * canvas bounds, a ConstraintsException is thrown.
	 */
	public void doWork(final Action.ActionContext context) {
		final Object obj[] = getChangedObjects(context);
		// True only on the run that takes the snapshot; the members are then still in their
		// original state, so restoring them from it is skipped.
		boolean definedOriginals = false;
		if (originals == null) {
			definedOriginals = true;
			originals = new Object[obj.length];
			for (int i = 0; i < originals.length; i++)
				originals[i] = ((DocumentNode) obj[i]).cloneNode();
		}

		if (newTransform != null) {
			// The bounds check runs only if at least one member's canvas constrains its children.
			boolean constrain = false;
			for (int i = 0; i < obj.length; i++) {
				final VisualMember m = (VisualMember) obj[i];
				final VisualCanvas vc = m.getCanvas();
				if ((vc != null) && vc.isConstrainingChildren()) {
					constrain = true;
				}
			}
			if (constrain) {
				// One path is reused for every member and cleared before each outline is written
				// into it.
				final GeneralPath p = new GeneralPath();
				for (int i = 0; i < obj.length; i++) {
					final VisualMember m = (VisualMember) obj[i];
					final VisualCanvas vc = m.getCanvas();
					p.reset();
					if (replace) {
						// In replace mode the prospective bounds come from the untransformed
						// outline under the new transform.
						m.getUntransformedOutline(false, p);
						AffineTransform x = newTransform[i];
						if (m instanceof VisualShape) {
							// Works on a copy so the concatenation cannot alter the stored
							// newTransform[i].
							x = new AffineTransform(x);
							try {
								x.concatenate(((VisualShape) m)
										.getAppliedTransform()
										.createInverse());
							} catch (final Exception e) {
								// A non-invertible applied transform makes createInverse throw;
								// the error is logged and rethrown as ArithmeticException, which
								// stops the action before any member changes.
								ErrorManager.println(e);
								throw new ArithmeticException();
							}
						}
						final Rectangle2D r = MiscAWT.getBounds(p, x, null);
						// The canvas bounds, the new bounds and a 0.0001f tolerance go to
						// MiscAWT.contains; if it reports false, ConstraintsException is thrown.
						if (MiscAWT.contains(vc.getBounds(), r, 0.0001f)) {
						} else
							throw new ConstraintsException(
									"This transformation would make a member lie outside a constrained canvas: "
											+ r);
					} else {
						// In concatenate mode the current outline is measured under the added
						// transform.
						m.getOutline(false, p);
						final Rectangle2D r = MiscAWT.getBounds(p,
								newTransform[i], null);
						if (MiscAWT.contains(vc.getBounds(), r, 0.0001f)) {
						} else
							throw new ConstraintsException(
									"This transformation would make a member lie outside a constrained canvas: "
											+ r);
					}
				}
			}

			for (int i = 0; i < obj.length; i++) {
				final VisualMember m = (VisualMember) obj[i];
				final AffineTransform transform = newTransform[i];
				if (replace) {
					// The snapshot is found by ID, falling back to index i. On redo, assign puts
					// the member back in its snapshotted state so the transform starts from the
					// same base each time.
					VisualMember m3 = (VisualMember) getID(m.getID());
					if (m3 == null)
						m3 = (VisualMember) originals[i];
					if (!definedOriginals)
						m.assign(m3);
					boolean needToLock = false;
					// Only the IgnoreLock variant gets here: a locked member is unlocked for the
					// change and locked again afterwards.
					if (ignoreLocked() && m.isLocked()) {
						needToLock = true;
						m.setLocked(false);
					}
					((CanTransform) m).setTransform(transform);
					if (needToLock)
						m.setLocked(true);
				} else {
					VisualMember m3 = (VisualMember) getID(m.getID());
					if (m3 == null)
						m3 = (VisualMember) originals[i];
					// restore the original state before applying the transform
					if (!definedOriginals)
						m.assign(m3);
					boolean needToLock = false;
					if (ignoreLocked() && m.isLocked()) {
						needToLock = true;
						m.setLocked(false);
					}
					((CanTransform) m).transform(transform);
					if (needToLock)
						m.setLocked(true);
				}
			}
		} else {
			// Without transforms, every visual member's transform is reset to identity.
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualMember) {
					final VisualMember m = (VisualMember) obj[i];
					boolean needToLock = false;
					if (ignoreLocked() && m.isLocked()) {
						needToLock = true;
						m.setLocked(false);
					}
					((CanTransform) obj[i])
							.setTransform(new AffineTransform());
					if (needToLock)
						m.setLocked(true);
				}
			}
		}
	}

	/**
	 * Linear search of the snapshots by ID; returns null when none matches.
	 */
	private DocumentNode getID(final long id) {
		for (int i = 0; i < originals.length; i++) {
			final DocumentNode v = (DocumentNode) originals[i];
			if (v.getID() == id)
				return v;
		}
		return null;
	}

	public void undoWork(final Action.ActionContext context) {
		// originals[i] is taken to correspond to obj[i], so undo depends on doWork or the
		// constructor having filled it.
		final Object obj[] = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			final VisualMember m2 = (VisualMember)obj[i];
			boolean needToLock = false;
			if (ignoreLocked() && m2.isLocked()) {
				needToLock = true;
				m2.setLocked(false);
			}
			if (originals[i] instanceof File) {
				// The member's ID is saved before assign and requested again afterwards.
				final long id = m2.getID();
				m2.assign(this.readObject((File)originals[i]));
				m2.requestID(id);
			}
			else
				m2.assign(getID(m2.getID()));
			if (needToLock)
				m2.setLocked(true);
		}
	}

	@Override
	protected boolean isConsideringTree() {
		return false;
	}

	/**
	 * Defaults to false; abortIfLocked returns the opposite value, so this action aborts on locked
	 * members unless a subclass overrides it.
	 */
	protected boolean ignoreLocked() {
		return false;
	}

	public boolean abortIfLocked() {
		return !ignoreLocked();
	}

	/**
	 * Variant that changes locked members anyway and does not abort when it meets locks; each of
	 * its constructors passes a null original state.
	 */
	public static class IgnoreLock extends SetTransformAction {
		private static final long serialVersionUID = 1L;

		protected boolean ignoreLocked() {
			return true;
		}

		public IgnoreLock(final DocumentEditor docEditor,
				final DocumentNode[] selection, final AffineTransform newTransform,
				final boolean replace, final Object eventKey) throws LockedException {
			super(docEditor, selection, newTransform, replace, null, eventKey);
		}

		public IgnoreLock(DocumentEditor docEditor, DocumentNode[] selection)
				throws LockedException {
			super(docEditor, selection);
		}

		public IgnoreLock(DocumentEditor docEditor,
				VisualMember[] selection, AffineTransform[] newTransform,
				boolean replace, Object eventKey) throws LockedException {
			super(docEditor.getActionManager().newActionContext(), selection,
					newTransform, replace, null, eventKey);
		}
	}

}
