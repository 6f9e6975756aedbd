/*
 * Crops the canvas to a rectangle taken either from a whole image's bounds or from a marquee
 * selection, and undoes by restoring a saved copy of the canvas. The constructor picks the
 * rectangle and the node to select afterwards. doWork snapshots the canvas to a file and runs
 * CropJob; in selection mode it also removes the selection from its image. undoWork reads the
 * snapshot back, keeps the canvas's transient values, and points the marquee listeners at the
 * image again.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.job.CropJob;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Map;

public class MarqueeCropCanvasAction extends Action {

	public static final long serialVersionUID = -82571350L;

	public MarqueeCropCanvasAction(final InitiatingActionContext context,
			VisualImage vi)
			throws LockedException {
		super(context, new DocumentNode[] { vi.getCanvas() });
		this.type = TYPE_IMAGE;
		this.selectionID = vi.getID();
		setSelectionAfterAction(new DocumentNode[] { vi });
		// Image mode: the crop rectangle is the image bounds, made integral by MiscAWT.round.
		this.size = MiscAWT.round(vi.getBounds(), true);
	}

	public MarqueeCropCanvasAction(final InitiatingActionContext context,
			ImageSelection is) throws LockedException {
		super(context, new DocumentNode[] { is.getCanvas() });

		this.type = TYPE_SELECTION;
		this.size = is.getShape().getBounds();
		// An uncommitted drag offset is where the selection has been moved to, and the crop
		// rectangle goes there; with none, it goes where the selection's pixels show (a drag moves
		// them by the look's corners, and the shape stays where it was drawn). Example: an offset
		// of (3.6, 4.2) puts the rectangle at (4, 4).
		Point2D p = (Point2D) is.getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
		if (p == null){
			p = new Point2D.Double(is.getBounds().getX(), is.getBounds().getY());
		}
		size.translate((int) (p.getX() + .5 - size.x), (int) (p.getY() + .5 - size.y));
		
		this.selectionID = is.getID();
		// After the crop the selection is gone, so its image is selected instead. The hook resets
		// the warp handles of every transform control.
		setSelectionAfterAction(new DocumentNode[] { is.getParent() });
		addActionHook(new Runnable() {
			@Override
			public void run() {
				checkHandles(context.getDocumentEditor());
			}
		});
	}
	
	/**
	 * Canvas snapshot written just before cropping; undoWork restores from it.
	 */
	File originalFile;

	Rectangle size;
	
	long selectionID;

	@Override
	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Never merges with an earlier action, so each crop is its own undo step.
		return false;
	}
	
	final int type;
	
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_SELECTION = 1;

	@Override
	public void doWork(ActionContext context) {
		VisualCanvas vc = (VisualCanvas) getChangedObjects(context)[0];
		originalFile = writeObject(vc, true);
		CropJob job = new CropJob(vc, size, false);
		job.run();
		if (type == TYPE_SELECTION){
			ImageSelection is = (ImageSelection) vc.getDocument().getObjectByID(selectionID);
			if (is != null){
				// The offset is set to (0, 0) and the image's ID is kept so undoWork can find that
				// image after the canvas is reassigned.
				is.setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, new Point(0, 0));
				VisualImage image = (VisualImage) is.getParent();
				imageID = image.getID();
				image.remove(is);
			}
		}
	}

	@Override
	public boolean isVCPCacheDirty() {
		return true;
	}
	
	private void checkHandles(DocumentEditor docEditor){
		VisualTransformControls[] vtc = VisualComponentControls.get(docEditor,VisualTransformControls.class);
		for (VisualTransformControls v : vtc){
			v.resetWarpHandles();
		}
	}
	
	long imageID;

	@Override
	public void undoWork(ActionContext context) {
		VisualCanvas vc = (VisualCanvas) getChangedObjects(context)[0];
		// Transient values are saved before assign and set back after it, so restoring the
		// snapshot keeps them.
		Map map = vc.getTransientValues();
		vc.assign(readObject(originalFile));
		vc.setTransientValues(map);
		DocumentEditor docEditor = context.getDocumentEditor();
		PixieMarqueeListener[] ml = VisualComponentControls.get(docEditor,PixieMarqueeListener.class);
		// Only in selection mode is each marquee listener pointed at the image found again by
		// imageID.
		for (int i = 0; type == TYPE_SELECTION && i < ml.length; i++){
			ml[i].parentImage = (VisualImage) vc.getDocument().getObjectByID(imageID);
		}
	}
}
