/*
 * Undoable action that inserts a point into a shape and moves it to a requested position. When the
 * canvas constrains its children, the move is clamped so the shape stays on the canvas. Successive
 * events merge through concatenateAfter, which carries over the inserted point's path and index,
 * the original position and the shape snapshot, so a whole drag undoes as one step. doWork
 * snapshots the shape once, inserts the point on the first run or after an undo, and moves it. If
 * the outline then leaves the canvas, doWork bisects toward the target, using isValid to test each
 * trial position.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

public class AddPointAction extends Action
{

public AddPointAction(
    InitiatingActionContext context,
    VisualShape shape,
    Point2D thePoint,
    boolean bestFit,
    Object eventKey)
    throws LockedException
{
    super(context, new DocumentNode[] { shape }, eventKey);
    this.bestFit = bestFit;
    point = thePoint;
    origPoint = thePoint;
}

public VisualShape getVisualShape(ActionContext context)
{
    return (VisualShape) getChangedObjects(context)[0];
}

public boolean concatenateAfter(ActionContext context, Action action)
{
    // Merges only when both actions use the same insertion mode. Once this action has placed its
    // point, the earlier action must also target the same path and index. This action then takes
    // over the earlier one's index, original position and snapshot, so undo returns to the state
    // before the first event.
    AddPointAction a = (AddPointAction) action;
    if (bestFit != a.bestFit)
        return false;
    if ((thePath != -1 || thePoint != -1)
        && (thePath != a.thePath || thePoint != a.thePoint))
        return false;
    thePath = a.thePath;
    thePoint = a.thePoint;
    origPoint = a.origPoint;
    originalShape = a.originalShape;
    return true;
}

public int getPath() {
	return thePath;
}

public int getPoint() {
	return thePoint;
}

public void doWork(ActionContext context)
{
    Object[] objects = getChangedObjects(context);
    VisualShape shape = (VisualShape) objects[0];
    
    try
    {
    	forceConcatenation(context);
    	
        // The first run writes a snapshot; a redo after undo restores it and clears the indices so
        // the point is inserted again below.
        if (originalShape == null)
            originalShape = writeObject(shape, true);
        else if (undone)
        {
            undone = false;
            if (originalShape != null && originalShape.exists())
                shape.assign(readObject(originalShape));
            thePath = -1;
            thePoint = -1;
        }

        if (thePath == -1)
        {
            if (bestFit)
            {
                // The new point goes right after the hit index; e.g. hit info {0, 3} inserts at
                // index 4 of path 0, and thePoint becomes 4.
                int[] hitInfo = shape.getHitInfo(origPoint);
                thePath = hitInfo[0];
                thePoint = hitInfo[1];
                shape.addPoint(thePath, thePoint + 1,
                    (float) origPoint.getX(), (float) origPoint.getY(), true);
                ++thePoint;
            } else
            {
                // Otherwise the point is appended to path 0, and addPoint's return value is kept
                // as its index.
                thePath = 0;
                thePoint = shape.addPoint(0, (float) origPoint.getX(), (float) origPoint.getY());
            }
        }
        shape.setPoint(thePoint, thePath, point);
    } catch (NoninvertibleTransformException e)
    {
        throw new RuntimeException(e.getMessage());
    }
    
    VisualCanvas vc = shape.getCanvas();
    if (vc != null && vc.isConstrainingChildren())
    {
    	r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
    	// The shape's whole outline must fit within the canvas rectangle, and r is reused later by
    	// isValid.
    	if (!r.contains(MiscAWT.getBounds(shape.getOutline(true), null, null)))
    	{
    		// Bisect between the original and the requested point to find the
    		// farthest position that keeps the shape inside the canvas.
    		Point2D p1 = (Point2D) origPoint.clone(), p2 = (Point2D) point.clone();
    		
        	// p is the fraction from p1 to p2 being tried and d the next step. A valid trial moves
        	// p1 to it and p forward, an invalid one moves p2 to it and p back, and d halves each
        	// round.
        	float p = 0.5f, d = 0.25f;
    		Point2D t = new Point2D.Double();
    		Point2D lastT = null;
    		t.setLocation(p1.getX()*(1 - p) + p2.getX()*p, p1.getY()*(1 - p) + p2.getY()*p);
    		// Stops once successive trials are within 1e-9 of each other; point holds the last
    		// tested trial.
    		while (lastT == null || lastT.distance(t) > 1e-9)
    		{
    			if (isValid(shape, t))
    			{
    				p1.setLocation(t);
    				p += d;
    			}
    			else
    			{
    				p2.setLocation(t);
    				p -= d;
    			}
    			
    			
    			d /= 2;
    			
    			point = t;
    			// Swaps t and lastT so the two Point2D objects are reused instead of allocated
    			// each round.
    			Point2D z = lastT;
    			lastT = t;
    			t = z;
    			if (t == null)
    				t = new Point2D.Double();

    			t.setLocation(p1.getX()*(1 - p) + p2.getX()*p, p1.getY()*(1 - p) + p2.getY()*p);
    		}
    		
    		try
			{
				shape.setPoint(thePoint, thePath, point);
			} catch (NoninvertibleTransformException e)
			{
				throw new RuntimeException(e.getMessage());
			}
    	}
    }
}

private GeneralPath path;
private Rectangle2D r2;
private Rectangle r;
/**
 * Moves the point to p and reports whether the outline bounds fit in r; the point is left at p.
 * path and r2 are buffers created on the first call and reused.
 */
private boolean isValid(VisualShape shape, Point2D p)
{
	if (path == null)
	{
		path = new GeneralPath();
		r2 = new Rectangle2D.Double();
	}
	
	try
	{
		shape.setPoint(thePoint, thePath, p);
	} catch (NoninvertibleTransformException e)
	{
		throw new RuntimeException(e.getMessage());
	}
	
	return r.contains(MiscAWT.getBounds(shape.getOutline(true, path), null, r2));
}

/**
 * Set by undoWork so the next doWork restores the snapshot and reinserts the point.
 */
boolean undone = false;

public void undoWork(ActionContext context) throws Exception
{
    VisualShape shape = (VisualShape) getChangedObjects(context)[0];
    if (shape == null)
        return;

    // The closed flag is read before editing and reapplied after the snapshot is restored.
    boolean isPathClosed = shape.isPathClosed(thePath);

    Vectorizer v = shape.getVectorizer();

    // A finished shape loses the inserted point if its index is still in range; an unfinished
    // shape with a vectorizer drops the vectorizer's last point.
    if (shape.isFinished() && thePoint < shape.getPointCount(thePath))
    {
        shape.deletePoint(thePoint, thePath);
    } else if (!shape.isFinished() && v != null)
    {
        v.removePoint();
    }

    if (originalShape != null && originalShape.exists())
        shape.assign(readObject(originalShape));
    shape.setPathClosed(thePath, isPathClosed);
    undone = true;
}
File originalShape;

boolean bestFit;

/**
 * -1 means no point has been inserted yet.
 */
int thePath = -1, thePoint = -1;
/**
 * origPoint is where the point was inserted; point is the target, replaced by the clamped position
 * when bisecting.
 */
Point2D origPoint, point;

}
