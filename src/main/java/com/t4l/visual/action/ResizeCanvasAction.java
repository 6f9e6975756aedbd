/*
 * Resizes one or more canvases to a new measured size and resolution as an undoable action, and
 * adjusts their contents in one of three ways chosen at construction. doWork records each canvas's
 * first-seen bounds and resolution, keyed by canvas ID, then applies the new size and scales,
 * moves or anchor-shifts the children. It shows a progress indicator when more than one canvas
 * changes inside an ApplicationFrame. undoWork reads the same per-canvas records to restore the
 * resolution, reverse the content change and restore the bounds. Both paths re-centre the canvas
 * panel so its view stays at the same fraction of the canvas width and height.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

public class ResizeCanvasAction extends AsynchronousAction {
    /**
     * Property name under which getRequiredLocks asks DocumentNodeLock for locks on every changed
     * canvas.
     */
    private static final String CANVAS_SIZE_LOCK = "Canvas.Size";
    private static final long serialVersionUID = 1L;

    /**
     * Scales the contents when the bounds of the canvas are changed.
     */
    public static final int TYPE_SCALE = 0;

    /**
     * Moves, but does not scale, the contents when the bounds of the canvas are 
     * changed.
     */
    public static final int TYPE_MOVE = 1;

    /**
     * Translates, but does not scale, all contents according to the anchor when
     * the bounds of the canvas are changed.
     */
    public static final int TYPE_ANCHOR = 2;

    /**
     * Single-canvas form; wraps the canvas in a one-element array and uses the array constructor's
     * defaults.
     */
    public ResizeCanvasAction(Action.InitiatingActionContext context, VisualCanvas canvas,
                              MeasuredDimension2D newBounds, int type, Object eventKey) throws LockedException {
        this(context, new VisualCanvas[] {canvas}, newBounds, type, eventKey);
    }

    /**
     * Passes anchor -1 and the first canvas's current resolution, so the resolution stays as it
     * is; an empty array fails here at canvases[0].
     */
    public ResizeCanvasAction(Action.InitiatingActionContext context, VisualCanvas[] canvases,
                              MeasuredDimension2D newBounds, int type, Object eventKey) throws LockedException {
        this(context, canvases, newBounds, type, -1, (float) canvases[0].getResolution(), eventKey);
    }

    public ResizeCanvasAction(Action.InitiatingActionContext context, VisualCanvas canvas,
                              MeasuredDimension2D newBounds, int type, int anchor, float resolution, Object eventKey)
            throws LockedException {
        this(context, new VisualCanvas[] {canvas}, newBounds, type, anchor, resolution, eventKey);
    }

    /**
     * Only the type is validated here; an anchor outside 1 to 9 is rejected later, in doWork, and
     * only when the type is TYPE_ANCHOR.
     */
    public ResizeCanvasAction(Action.InitiatingActionContext context, VisualCanvas[] canvases,
                              MeasuredDimension2D newBounds, int type, int anchor, float resolution, Object eventKey)
            throws LockedException {
        super(context, canvases, eventKey);
        if (type != TYPE_SCALE && type != TYPE_MOVE && type != TYPE_ANCHOR) {
            throw new IllegalArgumentException("unrecognized type (" + type + ")");
        }
        this.newBounds = (MeasuredDimension2D) newBounds.clone();
        this.type = type;
        this.anchor = anchor;
        this.newResolution = resolution;
    }

    /**
     * The lock set is built from the canvases this action changes, so any action needing the same
     * canvas size property competes for the same locks.
     */
    public Collection<? extends Lock> getRequiredLocks(Action.ActionContext context) {
        return DocumentNodeLock.lockProperties(CANVAS_SIZE_LOCK, getChangedObjects(context, false));
    }

    public boolean concatenateAfter(Action.ActionContext context, Action a) {
        ResizeCanvasAction r = (ResizeCanvasAction) a;
        // Actions of different types are never merged, because undo replays a single transform
        // kind. Anchor moves are undone by the offsets of one step, so they are not merged.
        if (r.type != type || type == TYPE_ANCHOR) {
            return false;
        }
        // Keeps the earliest bounds and resolutions, which doWork does not replace, so undo goes
        // back to the size before the first resize; the transform still comes from this action.
        oldBounds = r.oldBounds;
        oldResolution = r.oldResolution;
        return true;
    }

    /** Maps canvas IDs to MeasuredDimension2D */
    Hashtable oldBounds;
    /**
     * Target size in its own units; each canvas converts it to pixels using newResolution.
     */
    MeasuredDimension2D newBounds;
    /**
     * One of TYPE_SCALE, TYPE_MOVE or TYPE_ANCHOR, as checked by the constructor.
     */
    int type;

    /** Maps canvas IDs to resolutions as Floats */
    Hashtable oldResolution;
    float newResolution;
    /**
     * Grid position 1 to 9 used by TYPE_ANCHOR, or -1, which leaves the contents where they are.
     */
    int anchor;

    /**
     * A VisualDocumentEditor supplies the panel directly; any other editor must hold it under the
     * "VisualCanvasPanel key" entry.
     */
    private VisualCanvasPanel getVisualCanvasPanel(Action.ActionContext context) {
        if (context.getDocumentEditor() instanceof VisualDocumentEditor) {
            return ((VisualDocumentEditor) context.getDocumentEditor()).getVisualCanvasPanel();
        } else {
            return (VisualCanvasPanel) context.getDocumentEditor().get("VisualCanvasPanel key", null);
        }
    }

    /**
     * Hold the last canvas's anchor offsets only; the per-canvas values that undo needs are kept
     * in anchorOffsets.
     */
    float dx = 0;
    float dy = 0;
    /** Maps canvas IDs to anchor offsets as float[] {dx, dy} */
    Hashtable anchorOffsets;
    /**
     * Centre of the panel's view as a fraction of the canvas's pixel size, measured in doWork and
     * reused by undoWork to re-centre.
     */
    double xPercent, yPercent;
    /**
     * Holds only the transform of the last canvas handled; undoWork builds its own inverse per
     * canvas instead of reading this.
     */
    RectangularTransform transform;

    /**
     * Steps: measure the view centre, record the old bounds and resolutions, set up progress, then
     * for each canvas set the resolution and bounds and adjust the contents. Last, store the units
     * and re-centre the view on the event thread.
     */
    public void doWork(Action.ActionContext context) throws NoninvertibleTransformException {
        DocumentEditor docEditor = context.getDocumentEditor();
        final VisualCanvasPanel vcp = getVisualCanvasPanel(context);
        Point2D oldCenter = vcp.getCenter();
        MeasuredDimension2D p = vcp.getCanvas().getDimension2D();
        p.setUnits(UnitConversion.Unit.PIXELS, vcp.getCanvas().getResolution());
        // Example: a centre of (300, 200) on a 600 x 400 pixel canvas gives 0.5 and 0.5; after a
        // resize to 800 x 600 pixels the new centre becomes (400, 300).
        xPercent = oldCenter.getX() / p.getWidth();
        yPercent = oldCenter.getY() / p.getHeight();

        Object[] canvases = getChangedObjects(context);

        // The tables are created only when still null, so on redo, or after concatenateAfter
        // copied an earlier action's tables, the earliest recorded values survive.
        if (oldBounds == null) {
            oldBounds = new Hashtable();
            oldResolution = new Hashtable();
        }
        // Rebuilt on every run because the anchor offsets depend on each canvas's bounds at the
        // time of the run.
        anchorOffsets = new Hashtable();

        // create progress indicators for large changes
        TaskDescription taskDescription = null;
        HashSet canvasesToRecache = null;
        ApplicationFrame w = null;
        if (docEditor.getRootFrame() instanceof ApplicationFrame) {
            w = (ApplicationFrame) docEditor.getRootFrame();
        }
        // Progress is only reported for several canvases, which matches shouldRunInsideAWT sending
        // those runs off the AWT thread.
        if (canvases.length > 1 && w != null) {
            // For scaling, only canvases that hold a text box directly, or as the first child of a
            // scroll pane, count as needing a re-cache. Setting b to the child count ends the
            // inner loop after the first match.
            if (type == ResizeCanvasAction.TYPE_SCALE) {
                canvasesToRecache = new HashSet();
                for (int a = 0; a < canvases.length; a++) {
                    for (int b = 0; b < ((VisualCanvas) canvases[a]).getChildCount(); b++) {
                        VisualMember m = (VisualMember) ((VisualCanvas) canvases[a]).getChildAt(b);
                        if (m instanceof VisualScrollPane) {
                            m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
                        }
                        if (m instanceof VisualTextBox) {
                            canvasesToRecache.add(canvases[a]);
                            b = ((VisualCanvas) canvases[a]).getChildCount();
                        }
                    }
                }
                taskDescription = w.createTaskDescription(0, 100, "Resizing Objects...", "Resizing");
                // With fewer than two such canvases no step count makes sense, so the bar is
                // indeterminate; otherwise each re-cached canvas is one step.
                if (canvasesToRecache.size() < 2) {
                    taskDescription.setIndeterminate(true);
                } else {
                    taskDescription.setMaximum(canvasesToRecache.size());
                }
            } else {
                // Move and anchor runs count one step per canvas.
                taskDescription = w.createTaskDescription(0, 100, "Resizing Objects...", "Resizing");
                taskDescription.setMaximum(canvases.length);
            }
        }
        try {
            for (int a = 0; a < canvases.length; a++) {
                if (taskDescription != null) {
                    // Polled once per canvas, so cancellation can only take effect between
                    // canvases.
                    taskDescription.checkCancellation();
                }
                VisualCanvas canvas = (VisualCanvas) canvases[a];

                MeasuredDimension2D oldBounds2 = canvas.getDimension2D();
                // putIfAbsent keeps the bounds first seen for this canvas ID, so a redo or a
                // merged later resize never replaces the size that undo returns to.
                oldBounds.putIfAbsent(new Long(canvas.getID()), oldBounds2);

                // remember the resolution before it is replaced
                oldResolution.putIfAbsent(new Long(canvas.getID()), new Float(canvas.getResolution()));

                // Both sizes are converted to pixels at their own resolutions so the ratios
                // compare like units. Example: 600 px old and 900 px new gives widthRatio 1.5.
                MeasuredDimension2D d = (MeasuredDimension2D) oldBounds2.clone();
                d.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
                MeasuredDimension2D d2 = (MeasuredDimension2D) newBounds.clone();
                d2.setUnits(UnitConversion.Unit.PIXELS, newResolution);

                //  set the canvas resolution
                canvas.setResolution(newResolution);

                // set the canvas bounds
                canvas.setDimensions2D(newBounds);
                // Cached values of the visual root are only reset when the canvas belongs to a
                // canvas group.
                if (canvas.getCanvasGroup() != null) {
                    canvas.getVisualRoot().resetCachedValues();
                }

                // determine what transformation will be necessary to
                // change the contents dependent on the type
                double widthRatio = d2.getWidth() / d.getWidth();
                double heightRatio = d2.getHeight() / d.getHeight();

                // do the transformation if necessary
                switch (type) {
                case TYPE_SCALE:
                case TYPE_MOVE:
                    // The same transform field is overwritten for each canvas; undo derives each
                    // canvas's inverse from its bounds.
                    transform = new RectangularTransform(widthRatio, heightRatio, 0, 0);
                    if (type == TYPE_SCALE) {
                        canvas.transformContents(transform);
                    } else {
                        canvas.moveContents(transform);
                    }
                    // Only canvases counted as holding text boxes get their thumbnails cleared and
                    // rebuilt. When the next progress step would reach the maximum, the bar
                    // switches to indeterminate instead of showing a full count.
                    if (canvasesToRecache != null && taskDescription != null
                            && canvasesToRecache.contains(canvas)) {
                        canvas.clearThumbnails();
                        int i = taskDescription.getProgress() + 1;
                        if (i == taskDescription.getMaximum()) {
                            taskDescription.setIndeterminate(true);
                        } else {
                            taskDescription.setProgress(i);
                        }
                        // The canvas is uncached so that getThumbnail renders from the new
                        // contents, then cached again only if it was cached before.
                        boolean wasCached = canvas.isCached();
                        canvas.uncache();
                        ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));
                        if (wasCached) {
                            canvas.cache();
                        }
                    } else {
                        Object obj = canvas.getThumbnailState();
                        canvas.setThumbnailState(obj);
                    }
                    break;
                case TYPE_ANCHOR:
                    // An anchor of -1 changes only the size and resolution; the contents keep
                    // their positions and no offset is stored.
                    if (anchor != -1) {

                        if (taskDescription != null) {
                            taskDescription.setProgress(a);
                        }
						
						/* determine how to divide the increase or decrease in size between left and right or 
						 * top and bottom based on which anchor location was selected:
						 *     1   2   3
						 *     4   5   6  
						 *     7   8   9 */
                        float weightx = 0.0f, weighty = 0.0f;
                        // Weights give the share of the size change that the contents shift by.
                        // Example: anchor 5 with the width going from 600 to 800 px gives extraX
                        // 200 and dx 100, keeping the contents centred; anchor 1 shifts nothing
                        // and anchor 9 shifts by the full 200.
                        switch (anchor) {
                        case 1:
                            weightx = 0.0f;
                            weighty = 0.0f;
                            break;
                        case 2:
                            weightx = 0.5f;
                            weighty = 0.0f;
                            break;
                        case 3:
                            weightx = 1.0f;
                            weighty = 0.0f;
                            break;
                        case 4:
                            weightx = 0.0f;
                            weighty = 0.5f;
                            break;
                        case 5:
                            weightx = 0.5f;
                            weighty = 0.5f;
                            break;
                        case 6:
                            weightx = 1.0f;
                            weighty = 0.5f;
                            break;
                        case 7:
                            weightx = 0.0f;
                            weighty = 1.0f;
                            break;
                        case 8:
                            weightx = 0.5f;
                            weighty = 1.0f;
                            break;
                        case 9:
                            weightx = 1.0f;
                            weighty = 1.0f;
                            break;
                        default:
                            throw new IllegalArgumentException("Unrecognized anchor value: " + anchor);
                        }
                        // measure the extra space in pixels
                        oldBounds2.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
                        newBounds.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
                        // A smaller canvas gives negative extra space, so the contents shift left
                        // or up instead.
                        float extraX = (float) (newBounds.getWidth() - oldBounds2.getWidth());
                        float extraY = (float) (newBounds.getHeight() - oldBounds2.getHeight());
                        dx = extraX * weightx;
                        // dx and dy are stored per canvas so undo can move the contents back by the
                        // same amount.
                        dy = extraY * weighty;
                        anchorOffsets.put(new Long(canvas.getID()), new float[] {dx, dy});
                        // move the contents over the weighted amount
                        for (int b = 0; b < canvas.getChildCount(); b++) {
                            VisualMember m = (VisualMember) canvas.getChildAt(b);
                            // Locked members are unlocked only for the translate and then get
                            // their previous lock state back, so every child moves by the same
                            // offset.
                            boolean isLocked = m.isLocked();
                            m.setLocked(false);
                            m.translate(dx, dy);
                            m.setLocked(isLocked);
                        }
                        boolean wasCached = canvas.isCached();
                        canvas.uncache();
                        try {
                            // A thumbnail failure is logged once and ignored, so the resize itself
                            // still completes.
                            ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));
                        } catch (Exception e) {
                            ErrorManager.printOnce("ResizeCanvasAction: Ignoring error checking in canvas thumbnail:"
                                    + e);
                        }
                        if (wasCached) {
                            canvas.cache();
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            // if the units were changed at any time, make sure the document
            // has them
            docEditor.set("units", newBounds.getUnits());

            // scroll to maintain the same content in view
            vcp.repaintRulers();
            // The new centre uses the fractions measured before the resize and the panel canvas's
            // new pixel size.
            MeasuredDimension2D change = new MeasuredDimension2D(newBounds);
            change.setUnits(UnitConversion.Unit.PIXELS, vcp.getCanvas().getResolution());
            final Point2D newCenter = new Point2D.Double(xPercent * change.getWidth(), yPercent
                    * change.getHeight());
            MiscAWT.runInEventDispatchThread(false, new Runnable() {
                public void run() {
                    vcp.setCenter(newCenter);
                }
            });
        } finally {
            // Finished in finally, so the progress indicator closes even after cancellation or an
            // exception.
            if (taskDescription != null) {
                taskDescription.finish();
            }
        }
    }

    /**
     * One canvas runs inside AWT; several canvases run outside it, where doWork can show and
     * update its progress indicator.
     */
    public boolean shouldRunInsideAWT(Action.ActionContext context) {
        Object[] canvases = getChangedObjects(context);
        if (canvases.length <= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each canvas, undoWork restores the resolution, reverses the content change, then
     * restores the recorded bounds and units. Last it re-centres the view using the original size.
     */
    public void undoWork(Action.ActionContext context) throws NoninvertibleTransformException {
        Object[] obj = getChangedObjects(context);
        for (int a = 0; a < obj.length; a++) {
            VisualCanvas canvas = (VisualCanvas) obj[a];
            // The current pixel size is measured before the old resolution is set back, because
            // the inverse ratio needs the size as it stands now.
            MeasuredDimension2D current = (MeasuredDimension2D) canvas.getDimension2D().clone();
            current.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
            float f = ((Float) oldResolution.get(new Long(canvas.getID()))).floatValue();
            canvas.setResolution(f);

            RectangularTransform inverse;
            if (type == TYPE_SCALE || type == TYPE_MOVE) {
                // do the transformation if necessary
                MeasuredDimension2D old = (MeasuredDimension2D) ((MeasuredDimension2D) oldBounds
                        .get(new Long(canvas.getID()))).clone();
                old.setUnits(UnitConversion.Unit.PIXELS, f);
                // Example: a canvas now 900 px wide that was 600 px gives the ratio 1.5, whose
                // inverse scales by 1/1.5. With merged actions the old bounds are the earliest, so
                // one inverse undoes every merged step.
                inverse = new RectangularTransform(current.getWidth() / old.getWidth(),
                        current.getHeight() / old.getHeight(), 0, 0).createInverse();
                if (type == TYPE_SCALE) {
                    canvas.transformContents(inverse);
                } else if (type == TYPE_MOVE) {
                    canvas.moveContents(inverse);
                }
            } else if (type == TYPE_ANCHOR && anchor != -1) {
                // Offsets are the per-canvas values stored by doWork; they are moved back by their
                // negatives.
                float[] offset = (float[]) anchorOffsets.get(new Long(canvas.getID()));
                for (int b = 0; b < canvas.getChildCount(); b++) {
                    VisualMember m = (VisualMember) canvas.getChildAt(b);
                    // Locked members are unlocked briefly, as in doWork, so the anchor move is
                    // undone.
                    boolean isLocked = m.isLocked();
                    m.setLocked(false);
                    m.translate(-offset[0], -offset[1]);
                    m.setLocked(isLocked);
                }
            }

            // Restores the exact bounds object recorded first for this canvas, together with its
            // units.
            MeasuredDimension2D d = (MeasuredDimension2D) oldBounds.get(new Long(canvas.getID()));
            canvas.setDimensions2D(d);
            context.getDocumentEditor().set("units", d.getUnits());
            if (canvas.getCanvasGroup() != null) {
                canvas.getVisualRoot().resetCachedValues();
            }
        }

        // scroll to maintain the same content in view
        VisualCanvasPanel vcp = getVisualCanvasPanel(context);
        if (vcp == null) {
            throw new NullPointerException("No VisualCanvasPanel is defined for this document editor.");
        }
        vcp.repaintRulers();

        // retrieve the previous canvas dimensions
        MeasuredDimension2D d2 = (MeasuredDimension2D) oldBounds
                .get(new Long(vcp.getCanvas().getID()));
        if (d2 != null) {
            MeasuredDimension2D change = new MeasuredDimension2D(d2);
            // The original resolution converts the old bounds to pixels, so the saved fractions
            // map back onto the original size.
            float f = ((Float) oldResolution.get(new Long(vcp.getCanvas().getID()))).floatValue();
            change.setUnits(UnitConversion.Unit.PIXELS, f);
            Point2D newCenter = new Point2D.Double(xPercent * change.getWidth(), yPercent
                    * change.getHeight());
            vcp.setCenter(newCenter);
        }
    }

}
