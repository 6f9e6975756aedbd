/*
 * Applies loop, show-controls and autoplay flags to the selected animation members as one undoable
 * action. The constructor keeps only leaf selections that are VisualAnimationMember but not
 * VisualGIFAnimationMember, and throws if none remain. doWork saves each member's three current
 * flags keyed by ID on its first run only, then sets all members to the new values. undoWork looks
 * each member up by ID in that table and restores its flags.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.util.Hashtable;

public class SetAnimationOptionsAction extends Action {
	public SetAnimationOptionsAction(Action.InitiatingActionContext context, boolean newLoop, boolean newShowControls, boolean newAutoplay) throws LockedException {
		super(context, isolateVisualAnimationMembers(context.getSelectionModel().getLeafObjects()));
		this.newLoop=newLoop;
		this.newShowControls=newShowControls;
		this.newAutoplay=newAutoplay;
		if (this.getChangedObjects(context).length == 0) {
			throw new RuntimeException("No objects in the selection were VisualAnimationMember, or the " +
					"selection was empty.");
		}
	}
	
	/**
	 * Counts the matching members first and fills the array in a second pass, so its length equals
	 * the number of matches; GIF animation members are always left out.
	 */
	public static VisualComponent[] isolateVisualAnimationMembers(Object[] obj) {
		int ctr = 0;
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualAnimationMember && !(obj[a] instanceof VisualGIFAnimationMember)) {
				ctr++;
			}
		}
		VisualComponent[] c = new VisualComponent[ctr];
		ctr=0;
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualAnimationMember && !(obj[a] instanceof VisualGIFAnimationMember)) {
				c[ctr++] = (VisualComponent) obj[a];
			}
		}
		return c;
	}
	
	/**
	 * Maps member ID to boolean[] {looping, showingControls, autoplay}; filled only once, so a
	 * redo does not overwrite the original flags.
	 */
	Hashtable originals;
	
	boolean newLoop;
	boolean newShowControls;
	boolean newAutoplay;
	
	/**
	 * Each options change stays its own undo step.
	 */
	protected boolean concatenateAfter(Action.ActionContext context, Action earlierAction) {
		return false;
	}
	protected void doWork(Action.ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		if (originals == null) {
			originals = new Hashtable();
			for (int a = 0; a < obj.length; a++) {
				VisualAnimationMember c = (VisualAnimationMember) obj[a];
				boolean[] old = new boolean[]{c.isLooping(), c.isShowingControls(), c.isAutoplay()};
				originals.put(new Long(c.getID()), old);
			}
		}
		for (int a = 0; a < obj.length; a++) {
			VisualAnimationMember c = (VisualAnimationMember) obj[a];
			c.setLooping(newLoop);
			c.setShowingControls(newShowControls);
			c.setAutoplay(newAutoplay);
		}
	}
	protected void undoWork(Action.ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int a = 0; a < obj.length; a++) {
			VisualAnimationMember c = (VisualAnimationMember) obj[a];
			// Index order matches the array saved by doWork: 0 is looping, 1 is showing controls,
			// 2 is autoplay.
			boolean[] b = (boolean[]) originals.get(new Long(c.getID()));
			c.setLooping(b[0]);
			c.setShowingControls(b[1]);
			c.setAutoplay(b[2]);
		}

	}
}
