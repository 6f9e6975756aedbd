package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.util.Vector;

/**
 * Sets the image filter chain on an object. Or, if globalFilter is true, on the
 * entire application
 */
public class SetImageFilterAction extends Action {

	ImageFilter filter;

	ImageFilter[] filters = null;

	ImageFilter[] oldfilters = null;

	ImageFilter[][] oldMemberFilters = null;

	boolean globalFilter = false;

	boolean runInAWT = true;

	static int count = 0;

	/**
	 * Each instance takes the next value of the shared static counter, so instances get increasing
	 * numbers.
	 */
	int myCount = ++count;

	/**
	 * Creates a new SetImageFilterAction
	 * 
	 * @param selection the selection to which we apply these filters. Only
	 *            instances of VisualMember are used
	 * @param filters The image filters; they are cloned
	 * @param runInAWT yes for mask filters and such
	 */
	public SetImageFilterAction(
			InitiatingActionContext context,
			Object[] selection,
			ImageFilter[] filters,
			boolean runInAWT) throws LockedException {
		this(context, selection, filters, null, runInAWT);
	}

	/**
	 * Creates a new SetImageFilterAction
	 * 
	 * @param selection the selection to which we apply these filters. Only
	 *            instances of VisualMember are used
	 * @param filters The image filters; they are cloned
	 * @param eventKey The key to go into the ActionEvent
	 * @param runInAWT yes for mask filters and such
	 */
	public SetImageFilterAction(
			InitiatingActionContext context,
			Object[] selection,
			ImageFilter[] filters,
			Object eventKey,
			boolean runInAWT) throws LockedException {
		super(
				context,
				SetImageFilterAction.isolateVisualMemberObjects(selection),
				eventKey);
		this.filters = cloneFilters(filters);
		this.runInAWT = runInAWT;
	}

	/**
	 * Creates a new SetImageFilterAction
	 * 
	 * @param selection the selection to which we apply this filter
	 * @param filter The image filter, which may not be null
	 * @param globalFilter true if this should be applied to the document instead of to an individual
	 *            member
	 * @param runInAWT yes for mask filters and such
	 */
	public SetImageFilterAction(
			InitiatingActionContext context,
			DocumentNode[] selection,
			ImageFilter filter,
			boolean globalFilter,
			boolean runInAWT) throws LockedException {
		this(context, selection, filter, globalFilter, null, runInAWT);
	}

	/**
	 * Creates a new SetImageFilterAction
	 * 
	 * @param selection the selection to which we apply this filter
	 * @param filter The image filter, which may not be null
	 * @param globalFilter true if this should be applied to the document instead of to an individual
	 *            member
	 * @param eventKey The key to go into the ActionEvent
	 * @param runInAWT yes for mask filters and such
	 */
	public SetImageFilterAction(
			InitiatingActionContext context,
			DocumentNode[] selection,
			ImageFilter filter,
			boolean globalFilter,
			Object eventKey,
			boolean runInAWT) throws LockedException {
		super(context, selection, eventKey);

		// Only the first slot is used by the global path; the filter is cloned so later edits to
		// the caller's filter do not leak in.
		this.filters = new ImageFilter[] { (ImageFilter) filter.clone() };
		this.globalFilter = globalFilter;
		this.runInAWT = runInAWT;
	}

	/**
	 * Normalizes the action and keeps the selection as it was before the action
	 */
	public void normalize(ActionContext context) throws LockedException {
		super.normalize(context);
		setSelectionAfterAction(getSelectionBeforeAction(context));
	}

	/**
	 * Whether this action runs on the AWT thread, as given to the constructor
	 */
	public boolean shouldRunInsideAWT(ActionContext context) {
		return runInAWT;
	}

	public boolean isVCPCacheDirty() {
		return globalFilter;
	}

	/**
	 * Applies the filters, either as the global filter of each changed node (recaching every
	 * canvas) or as the filter chain of each changed member. The previous filters are kept for undo.
	 */
	protected void doWork(ActionContext context) throws Exception {
		Object[] changedObjects = getChangedObjects(context);
		if (globalFilter) {
			// On a first run oldfilters is created and the old global values are copied into it;
			// when the array already exists, such as after a merge or on a redo, it is kept.
			boolean copyOld = false;
			if (oldfilters == null) {
				oldfilters = new ImageFilter[changedObjects.length];
				copyOld = true;
			}
			for (int i = 0; i < changedObjects.length; i++) {
				DocumentNode node = (DocumentNode) changedObjects[i];
				if (copyOld)
					oldfilters[i] = (ImageFilter)
							node.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				node.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,
						filters[0]);
				// The whole canvas tree is recached once per changed node, so selecting several
				// nodes repeats the slow pass.
				recacheEverything(context);
			}
		} else {
			for (int i = 0; i < changedObjects.length; i++) {
				VisualMember member = (VisualMember) changedObjects[i];
				// oldfilters keeps the first member's chain; each member's own chain is kept in
				// oldMemberFilters for undo.
				if (oldfilters == null) {
					oldfilters = SetImageFilterAction.cloneFilters(member.getImageFilter());
				}
			}
			if (oldMemberFilters == null) {
				oldMemberFilters = new ImageFilter[changedObjects.length][];
				for (int i = 0; i < changedObjects.length; i++)
					oldMemberFilters[i] = SetImageFilterAction.cloneFilters(
							((VisualMember) changedObjects[i]).getImageFilter());
			}
			// An empty array marks the old chain as captured, so a redo does not overwrite it with
			// the new filters.
			if (oldfilters == null) {
				oldfilters = new ImageFilter[0];
			}
			for (int i = 0; i < changedObjects.length; i++) {
				VisualMember member = (VisualMember) changedObjects[i];
				member.setImageFilter(filters);
			}
		}
	}

	protected void undoWork(ActionContext context) throws Exception {
		Object[] changedObjects = getChangedObjects(context);
		if (globalFilter) {
			for (int i = 0; i < changedObjects.length; i++) {
				DocumentNode node = (DocumentNode) changedObjects[i];
				// Relies on oldfilters holding one slot per changed node in the same order as
				// during doWork.
				node.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, oldfilters[i]);
				recacheEverything(context);
			}
		} else {
			for (int i = 0; i < changedObjects.length; i++) {
				VisualMember member = (VisualMember) changedObjects[i];
				member.setImageFilter(oldMemberFilters[i]);
			}
		}
	}

	/**
	 * a rather slow process designed to reprocess and recache every image!!
	 */
	private void recacheEverything(ActionContext context) {

		ApplicationFrame frame = null;

		// Recaching needs an ApplicationFrame; without one the filter is set but nothing is
		// redrawn.
		if (context.getDocumentEditor().getRootFrame() instanceof ApplicationFrame) {
			frame = (ApplicationFrame)
					context.getDocumentEditor().getRootFrame();
		}

		if (frame == null) {
			// cant really do this without a frame
			return;
		}
		TaskDescription taskDescription = frame.createTaskDescription(
				0,
				100,
				Strings.Get("SetImageFilterAction.ChromaKey"),
				Strings.Get("SetImageFilterAction.ChromaKeyTitle"));
		VisualCanvasGroup root = frame.getCanvas().getVisualRoot();
		// first get elements
		Vector canvasesToRecache = recacheGroup(root);

		// the total number of canvases we need to recache
		if (canvasesToRecache.size() < 2) {
			taskDescription.setIndeterminate(true);
		} else {
			taskDescription.setMaximum(canvasesToRecache.size());
		}

		for (int i = 0; i < canvasesToRecache.size(); i++) {
			VisualCanvas canvas = (VisualCanvas) (canvasesToRecache.get(i));

			boolean wasCached = canvas.isCached();

			canvas.clearThumbnails();
			// set the progress
			int progress = taskDescription.getProgress() + 1;

			// On the last canvas the bar switches to indeterminate instead of showing a full count
			// while work is still going on.
			if (progress == taskDescription.getMaximum()) {
				taskDescription.setNote(Strings.Get("SetImageFilterAction.ChromaKey"));
				taskDescription.setIndeterminate(true);
			} else {
				taskDescription.setNote(
						Strings.Get("SetImageFilterAction.ChromaKey")
						+ ": "
						+ progress);
				taskDescription.setProgress(progress);
			}

			canvas.uncache();
			ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));

			// and recache the canvas
			if (wasCached) {
				canvas.cache();
			}

			VisualMember[] members = canvas.getMembers();
			for (int j = 0; j < members.length; j++)
				members[j].setDirty(true);
		}

		frame.getVisualCanvasPanel().clearCache();
		frame.getVisualCanvasPanel().repaint();
		taskDescription.finish();

	}

	/**
	 * returns all of the canvases which need to be recached
	 */
	private Vector recacheGroup(VisualCanvasGroup group) {

		Vector ret = new Vector();

		// Walks depth-first, so canvases come out in tree order, with nested groups expanded in
		// place.
		for (int i = 0; i < group.getChildCount(); i++) {
			Object child = group.getChildAt(i);
			if (child instanceof VisualCanvasGroup) {
				Vector childCanvases = recacheGroup((VisualCanvasGroup) child);
				ret.addAll(childCanvases);
			} else if (child instanceof VisualCanvas) {
				ret.add(child);
			}
		}
		return ret;
	}

	/**
	 * Always merges, taking over the earlier action's old filters so a single undo goes back past
	 * both.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetImageFilterAction earlier = (SetImageFilterAction) earlierAction;
		oldfilters = earlier.oldfilters;
		oldMemberFilters = earlier.oldMemberFilters;
		return true;
	}

	public static VisualMember[] isolateVisualMemberObjects(Object[] objects) {
		int ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualMember) {
				ctr++;
			}
		}
		VisualMember[] l = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualMember) {
				l[ctr++] = (VisualMember) objects[i];
			}
		}
		return l;
	}

	private static ImageFilter[] cloneFilters(ImageFilter[] incoming) {
		if (incoming == null)
			return null;
		ImageFilter[] outgoing = new ImageFilter[incoming.length];
		for (int i = 0; i < incoming.length; i++) {
			try {
				// A filter that fails to clone is shared as it is rather than dropped; null
				// entries stay null.
				outgoing[i] = incoming[i] == null ? null : (ImageFilter) incoming[i].clone();
			} catch (Exception e) {
				outgoing[i] = incoming[i];
			}
		}
		return outgoing;
	}

}
