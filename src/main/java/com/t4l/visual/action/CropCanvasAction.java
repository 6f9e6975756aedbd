/*
 * Crops each canvas of a group to a rectangle: each canvas takes the rectangle's size, its
 * contents move by minus the rectangle's origin, and the guides are rebuilt to match. The
 * constructor requires every canvas to have the first one's size and precomputes the new guides.
 * Both doWork and undoWork run a cancellable pass off the event thread with a progress task. If
 * that pass ends with UserCancelledException, the opposite pass runs without cancellation over
 * only the canvases counted in processed, returning them to their earlier state. Each pass
 * regenerates thumbnails, keeps each canvas's cached state, and schedules recentring of the view
 * on the event thread.
 */
package com.t4l.visual.action;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

public class CropCanvasAction extends Action
  {
  /**
   * Crop rectangle, stored as a clone so later changes to the caller's rectangle do not alter redo
   * or undo.
   */
  Rectangle2D r;
  Guides oldGuides, newGuides;
  /**
   * Size of the first canvas, restored by undo to every canvas.
   */
  double oldWidth, oldHeight;
  // Number of canvases changed by the last cancellable pass; a rollback reverts only these.
  private transient int processed;

  public CropCanvasAction(InitiatingActionContext context, VisualCanvasGroup vcg, Rectangle2D r)
    throws LockedException
    {
    this(context, vcg.getCanvases(), r);
    }

  public CropCanvasAction(InitiatingActionContext context, VisualCanvas[] vc, Rectangle2D r)
    throws LockedException
    {
    super(context, vc);
    this.r = (Rectangle2D)r.clone();
    oldWidth = vc[0].getWidth();
    oldHeight = vc[0].getHeight();

    // Sizes must agree within 0.000001, since one pair of old dimensions is restored to all
    // canvases.
    for (int a = 0; a < vc.length; a++)
      if ((Math.abs(vc[a].getWidth()-oldWidth) > 0.000001) || (Math.abs(vc[a].getHeight()-oldHeight) > 0.000001))
        {
        System.err.println(oldWidth + "x" + oldHeight + " ... " + vc[a].getWidth() + "x" + vc[a].getHeight() + " a=" + a);
        throw new RuntimeException("The canvases must all be a uniform width and height.");
        }

    oldGuides = (Guides)(vc[0].getGuides()).clone();

    // cropX holds the rectangle's y offset and cropY its x offset; below, horizontal guides shift
    // by cropX and vertical ones by cropY.
    double cropX = r.getY();
    double cropY = r.getX();

    newGuides = new Guides(oldGuides);
    newGuides.clear();

    // A -1 from a min or max lookup is replaced by the matching canvas edge: 0, or the old height
    // or width.
    double min = oldGuides.getMinHorizontalGuide();
    if (min == -1) min = 0;
    double max = oldGuides.getMaxHorizontalGuide();
    if (max == -1) max = oldHeight;
    double min2 = oldGuides.getMinVerticalGuide();
    if (min2 == -1) min2 = 0;
    double max2 = oldGuides.getMaxVerticalGuide();
    if (max2 == -1) max2 = oldWidth;

    for (int a = 0; a < oldGuides.getHorizontalGuideCount(); a++)
      {
      double value = oldGuides.getHorizontalGuide(a);
      // The outermost guides are dropped and the rest shift by the crop offset: horizontal guides
      // at 0, 120 and 300 with a crop at y = 50 keep only 120, moved to 70.
      if ((value != min) && (value != max))
        newGuides.addHorizontalGuide(value-cropX);
      }
    for (int a = 0; a < oldGuides.getVerticalGuideCount(); a++)
      {
      double value = oldGuides.getVerticalGuide(a);
      if ((value != min2) && (value != max2))
        newGuides.addVerticalGuide(value-cropY);
      }
    }


  /**
   * Runs outside the AWT thread, which is why recentring is posted with invokeLater.
   */
  public boolean shouldRunInsideAWT(ActionContext context)
    {
    return false;
    }

  protected boolean concatenateAfter(ActionContext context, Action earlierAction)
    {
    return false;
    }

  protected void doWork(ActionContext context)
    {
    // If the pass ends with UserCancelledException, the canvases it finished are reverted.
    try
      {
      doWork(context, true);
      } catch (UserCancelledException uce)
      {
      undoWork(context,false);
      }
    }

  protected void doWork(ActionContext context, boolean userCanCancel)
    {
    // Cropping leaves the selection unchanged.
    setSelectionAfterAction(getSelectionBeforeAction(context));

    Object[] canvases = getChangedObjects(context);
    ((VisualCanvas)canvases[0]).getGuides().assign(newGuides);

    // Progress and cancellation exist only when the root frame is an ApplicationFrame; otherwise
    // the loop has no cancel checks.
    TaskDescription td = null;
    if (context.getDocumentEditor().getRootFrame() instanceof ApplicationFrame)
      {
      ApplicationFrame jf = (ApplicationFrame)context.getDocumentEditor().getRootFrame();
      td = jf.createTaskDescription(0,100,"Cropping...","Cropping");
      td.setMaximum(canvases.length);
      }

    // Shifts content by minus the crop origin, so what sat at the rectangle's corner lands at the
    // canvas origin; undo uses the plus offsets.
    RectangularTransform rt = new RectangularTransform(1,1,-r.getX(),-r.getY());

    // A cancellable pass covers every canvas; a rollback pass covers only the ones the earlier
    // pass finished, for example 4 of 10 when the cancel came before the fifth.
    if (userCanCancel) processed = 0;
    int count = userCanCancel ? canvases.length : processed;
    for (int a = 0; a < count; a++)
      {
      if (td != null)
        {
        if (userCanCancel)
          td.checkCancellation();
        else
          if (td.isCancelled())
            {
            // A rollback cannot be cancelled; if the task is already cancelled, a fresh one is
            // created to report the rollback's progress.
            ApplicationFrame jf = (ApplicationFrame)context.getDocumentEditor().getRootFrame();
            td = jf.createTaskDescription(0,100,"Cropping...","Cropping");
            td.setMaximum(canvases.length);
            }
        td.setProgress(a);
        }
      VisualCanvas vc = ((VisualCanvas)canvases[a]);

      vc.setHeight(r.getHeight());
      vc.setWidth(r.getWidth());
      vc.transformContents(rt);

      // The cache state is noted before uncaching so it can be restored after the thumbnail is
      // rebuilt.
      boolean isCached = vc.isCached();
      vc.uncache();
      vc.clearThumbnails();
      // generate for memory
      ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
      if (isCached)
        vc.cache();
      // Counted only after the canvas is done, so a cancel counts finished canvases alone.
      if (userCanCancel) processed = a+1;
      }

    final VisualCanvas vc = (VisualCanvas)canvases[0];
    javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { recenter(context, vc); } });

    // The root's cached values are reset only for canvases in a group.
    if (((VisualCanvas)canvases[0]).getCanvasGroup()!=null)
      ((VisualCanvas)canvases[0]).getVisualRoot().resetCachedValues();

    if (td != null)
      td.finish();
    }

  protected void undoWork(ActionContext context)
    {
    // A cancelled undo is followed by re-cropping the canvases it had already restored.
    try
      {
      undoWork(context, true);
      } catch (UserCancelledException uce)
      {
      doWork(context, false);
      }
    }

  protected void undoWork(ActionContext context, boolean userCanCancel)
    {
    setSelectionAfterAction(getSelectionBeforeAction(context));
    Object[] canvases = getChangedObjects(context);
    ((VisualCanvas)canvases[0]).getGuides().assign(oldGuides);

    TaskDescription td = null;
    if (context.getDocumentEditor().getRootFrame() instanceof ApplicationFrame)
      {
      ApplicationFrame jf = (ApplicationFrame)context.getDocumentEditor().getRootFrame();
      td = jf.createTaskDescription(0,100,"Undoing Cropping...","Undo");
      td.setMaximum(canvases.length);
      }

    // The inverse of the crop shift.
    RectangularTransform rt = new RectangularTransform(1,1,r.getX(),r.getY());
    if (userCanCancel) processed = 0;
    int count = userCanCancel ? canvases.length : processed;
    for (int a = 0; a < count; a++)
      {
      if (td != null)
        {
        if (userCanCancel)
          td.checkCancellation();
        else
          if (td.isCancelled())
            {
            ApplicationFrame jf = (ApplicationFrame)context.getDocumentEditor().getRootFrame();
            td = jf.createTaskDescription(0,100,"Undo Cropping...","Undo");
            td.setMaximum(canvases.length);
            }
        td.setProgress(a);
        }


      VisualCanvas vc = (VisualCanvas)canvases[a];
      vc.setHeight(oldHeight);
      vc.setWidth(oldWidth);
      vc.transformContents(rt);

      boolean isCached = vc.isCached();
      vc.uncache();
      vc.clearThumbnails();
      // generate for memory
      ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
      if (isCached)
        vc.cache();
      if (userCanCancel) processed = a+1;

      }
    final VisualCanvas vc = (VisualCanvas)canvases[0];
    javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { recenter(context, vc); } });
    if (((VisualCanvas)canvases[0]).getCanvasGroup()!=null)
      ((VisualCanvas)canvases[0]).getVisualRoot().resetCachedValues();
    if (td != null)
      td.finish();
    }

  private void recenter(ActionContext context, VisualCanvas vc)
    {
    VisualCanvasPanel vcp = ((ApplicationFrame)context.getDocumentEditor().getRootFrame()).getVisualCanvasPanel();
      // Centres the panel on the canvas middle: an 800 by 600 canvas gives (400, 300).
      Point2D newCenter = new Point2D.Double(vc.getWidth()/2, vc.getHeight()/2);
      vcp.setCenter(newCenter);
  }
  }
