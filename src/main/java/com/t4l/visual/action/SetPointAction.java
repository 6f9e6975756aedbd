/*
 * Moves one point of a shape's path as an undoable asynchronous action. The constructor records
 * the point's current position and a copy of the target position. If the canvas constrains its
 * children and the moved outline leaves the canvas, doWork bisects between the old and new
 * positions for a point that keeps the outline inside, then applies it. undoWork puts back
 * oldPoint. Consecutive moves of the same point merge, so one undo returns to where the first move
 * started.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SetPointAction extends AsynchronousAction
{
  private static final long serialVersionUID = 1L;
  int             pointIndex;
  int          pathIndex;
  Point2D oldPoint;
  Point2D   newPoint;
  /**
   * Reusable scratch objects for isValid, created the first time it is called.
   */
  private GeneralPath path;
	private Rectangle2D r2;
	/**
	 * Canvas bounds, set in doWork before isValid reads them.
	 */
	private Rectangle r;

  public SetPointAction(InitiatingActionContext iac, VisualShape target, int pointIndexP, int pathIndexP, Point2D newValue,
                        Object eventKey
                        )
    throws LockedException
  {
    super(iac, new DocumentNode[]{target}, eventKey);
    this.oldPoint = target.getPoint(pointIndexP, pathIndexP, new Point2D.Double());
    // The copy keeps later changes to the caller's Point2D from changing the stored target.
    this.newPoint = (Point2D)newValue.clone();
    this.pointIndex = pointIndexP;
    this.pathIndex = pathIndexP;
  }
  public boolean concatenateAfter(final ActionContext ac, final Action earlierAction)
  {
    // Casts without checking, so the stored action must also be a SetPointAction. Moves of a
    // different point or path stay separate.
    SetPointAction earlier = (SetPointAction)earlierAction;
    if (earlier.pathIndex != this.pathIndex)
    {
      return false;
    }
    if (earlier.pointIndex != this.pointIndex)
    {
      return false;
    }
    // Takes over the earlier start position. Moving A to B and then B to C undoes straight back to
    // A.
    this.oldPoint = earlier.oldPoint;
    return true;
  }
  public void doWork(final ActionContext ac) throws NoninvertibleTransformException
  {
    VisualShape vs = (VisualShape)getChangedObjects(ac)[0];
    
    try
    {
    	vs.setPoint(pointIndex, pathIndex, newPoint);
    }
    catch (RuntimeException re)
    {
      // Prints the point and path indices to stderr, then rethrows the original exception.
      System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
      throw re;
    }
    
    VisualCanvas vc = vs.getCanvas();
    if (vc != null && vc.isConstrainingChildren())
    {
    	r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
      if (!r.contains(MiscAWT.getBounds(vs.getOutline(true), null, null)))
      {
        // binary search between the old and new point for the furthest point that keeps the shape inside the canvas
        final double EPSILON = 0.000000001;
        Point2D p1 = (Point2D)oldPoint.clone();
        Point2D p2 = (Point2D)newPoint.clone();
        Point2D lastT = null;
        // p is the fraction of the way from p1 to p2, and d is the next step size. The first test
        // is at p = 0.5. A pass moves p to 0.75 and a failure moves it to 0.25, and d then halves
        // to 0.125.
        float p = 0.5f;
        float d = 0.25f;
        Point2D t = new Point2D.Double();
        t.setLocation(p1.getX() * (1f - p) + p2.getX() * p, p1.getY() * (1f - p) + p2.getY() * p);
        // The loop ends once two successive candidates are within EPSILON of each other.
        while (lastT == null || lastT.distance(t) > EPSILON)
        {
          if (isValid(vs, t))
          {
            p1.setLocation(t);
            p += d;
          }
          else
          {
            p2.setLocation(t);
            p -= d;
          }
          d /= 2f;
          // The next three lines swap two Point2D objects, so no new points are created after the
          // first iteration.
          newPoint = t;
          Point2D z = lastT;
          lastT = t;
          t = z;
          if (t == null) t = new Point2D.Double();
          t.setLocation(p1.getX() * (1f - p) + p2.getX() * p, p1.getY() * (1f - p) + p2.getY() * p);
        }
        // isValid moves the point each time it tests, so the chosen point has to be set again at
        // the end.
        vs.setPoint(pointIndex, pathIndex, newPoint);
      }
    }
  }

  private boolean isValid(VisualShape vs, Point2D p)
  {
    if (path == null) {
    	path = new GeneralPath();
    	r2 = new Rectangle2D.Double();
    }

    try {
      // The checked transform exception is rethrown as a RuntimeException because isValid does not
      // declare it.
      vs.setPoint(pointIndex, pathIndex, p);
    } catch (NoninvertibleTransformException e) {
      throw new RuntimeException(e.getMessage());
    }
    
    // A candidate passes when the outline's bounds, computed into the reused path and r2, lie
    // inside the canvas rectangle r.
    return r.contains(MiscAWT.getBounds(vs.getOutline(true, path), null, r2));
  }

  public void undoWork(final ActionContext ac) throws NoninvertibleTransformException
  {
    VisualShape vs = (VisualShape)getChangedObjects(ac)[0];
    try
    {
      vs.setPoint(pointIndex, pathIndex, oldPoint);
    }
    catch (RuntimeException re)
    {
      System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
      throw re;
    }
  }
}
