/*
 * Changes one joint, at point pointIndex of path pathIndex, on a single VisualShape, with undo.
 * The constructor records the shape's current joint and a clone of the new one. doWork applies the
 * new joint. If the shape's canvas constrains its children and the outline no longer fits the
 * canvas rectangle, doWork bisects between old and new joints when both are SYMMETRIC or both
 * SMOOTH; otherwise it restores the old joint and throws ConstraintsException. isValid sets trial
 * joints directly on the shape, reuses the path and r2 fields as scratch, and needs r, which
 * doWork sets first.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

/**
 *sets the joint of one point of a shape
 */

public class SetJointAction extends AsynchronousAction {
  private static final long serialVersionUID=1L;
  int pointIndex; //the point on the shape
  int pathIndex; //the path
  Joint oldJoint,newJoint;
  /**
   * Scratch outline and bounds reused by every isValid call, allocated on the first one.
   */
  private GeneralPath path;
  private Rectangle2D r2;
  /**
   * Canvas area with origin 0,0 and the canvas's width and height; set in doWork before the search
   * calls isValid.
   */
  private Rectangle r;

  public SetJointAction(InitiatingActionContext context,VisualShape shape,int pointIndex,int pathIndex,Joint joint,Object eventKey) throws LockedException {
    super(context,new DocumentNode[]{shape},eventKey);
    oldJoint=shape.getJoint(pointIndex,pathIndex);
    newJoint=(Joint)joint.clone();
    this.pointIndex=pointIndex;
    this.pathIndex=pathIndex;
  }

  /**
   * Merges only with an earlier edit of the same point and path; taking its oldJoint means one
   * undo goes back to the joint before the whole run of edits.
   */
  public boolean concatenateAfter(ActionContext context,Action a) {
    SetJointAction other=(SetJointAction)a;
    if (other.pathIndex!=pathIndex) return false;
    if (other.pointIndex!=pointIndex) return false;
    oldJoint=other.oldJoint;
    return true;
  }

  /**sets the new joint. If the canvas constrains its children and the shape
   *no longer fits, searches between the old and the new joint for one that fits
   */
  public void doWork(ActionContext context) throws NoninvertibleTransformException {
    DocumentNode[] q=getChangedObjects(context);
    final VisualShape shape=(VisualShape)q[0];

    try {
      shape.setJoint(pointIndex,pathIndex,newJoint);
    } catch (RuntimeException e) {
      // Prints the indices before rethrowing, so a failure shows which point and path were
      // requested.
      System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
      throw e;
    }
    VisualCanvas vc=shape.getCanvas();
    if (vc!=null && vc.isConstrainingChildren()) {
      r=new Rectangle(0,0,vc.getWidth(),vc.getHeight());
      if (!r.contains(MiscAWT.getBounds(shape.getOutline(true),null,null))) {
        // Search between the old joint, taken as fitting, and the new one, which does not.
        if (oldJoint.getType()==Joint.SYMMETRIC && newJoint.getType()==Joint.SYMMETRIC) {
          Joint j1=oldJoint,j2=newJoint;
          Joint lastJ=null;
          // Bisection: blend starts at 0.5 with step 0.25; if the blend at 0.5 fits, blend becomes
          // 0.75, otherwise 0.25, and step halves to 0.125, then 0.0625, and so on. The loop ends
          // once two successive trial joints differ by at most 1e-9 in both handles.
          float blend=0.5f;
          float step=0.25f;
          Joint j=Joint.blendJoints(j1,j2,blend);
          while (lastJ==null || distance(j,lastJ)>1e-9) {
            if (isValid(shape,j)) {
              j1=j;
              blend+=step;
            } else {
              j2=j;
              blend-=step;
            }
            step/=2;
            Joint swap=lastJ;
            // lastJ keeps the joint just tested, so the loop test compares it with the next blend.
            lastJ=j;
            j=swap;
            j=Joint.blendJoints(j1,j2,blend);
          }
          // The last tested joint replaces newJoint, so a later redo applies the adjusted joint.
          newJoint=lastJ;
          shape.setJoint(pointIndex,pathIndex,newJoint);
          return;
        } else if (oldJoint.getType()==Joint.SMOOTH && newJoint.getType()==Joint.SMOOTH) {
          Joint j1=oldJoint,j2=newJoint;
          Joint lastJ=null;
          float blend=0.5f;
          float step=0.25f;
          Joint j=Joint.blendJoints(j1,j2,blend);
          while (lastJ==null || distance(j,lastJ)>1e-9) {
            if (isValid(shape,j)) {
              j1=j;
              blend+=step;
            } else {
              j2=j;
              blend-=step;
            }
            step/=2;
            Joint swap=lastJ;
            lastJ=j;
            j=swap;
            j=Joint.blendJoints(j1,j2,blend);
          }
          newJoint=lastJ;
          shape.setJoint(pointIndex,pathIndex,newJoint);
          return;
        } else {
          // For mixed or other joint types no search is made: the old joint is put back before
          // throwing, leaving the shape as it was.
          shape.setJoint(pointIndex,pathIndex,oldJoint);
          throw new ConstraintsException();
        }
      }
    }
  }

  /**
   * Larger of the two handle displacements, each measured as Euclidean distance; handles differing
   * by (3,4) and (0,1) give max(5,1)=5.
   */
  private double distance(Joint j1,Joint j2) {
    return Math.max(
      Math.sqrt((j1.dx1-j2.dx1)*(j1.dx1-j2.dx1)+ (j1.dy1-j2.dy1)*(j1.dy1-j2.dy1)),
      Math.sqrt((j1.dx2-j2.dx2)*(j1.dx2-j2.dx2)+ (j1.dy2-j2.dy2)*(j1.dy2-j2.dy2)));
  }

  /**
   * Leaves j set on the shape as a side effect, so each trial changes the shape until doWork sets
   * the final joint.
   */
  private boolean isValid(VisualShape shape,Joint j) {
    if (path==null) {
      path=new GeneralPath();
      r2=new Rectangle2D.Double();
    }
    shape.setJoint(pointIndex,pathIndex,j);
    return r.contains(MiscAWT.getBounds(shape.getOutline(true,path),null,r2));
  }

  /**restores the old joint
   */
  public void undoWork(ActionContext context) throws NoninvertibleTransformException {
    DocumentNode[] q=getChangedObjects(context);
    VisualShape shape=(VisualShape)q[0];
    try {
      shape.setJoint(pointIndex,pathIndex,oldJoint);
    } catch (RuntimeException e) {
      System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
      throw e;
    }
  }

  public int getPointIndex() {
    return pointIndex;
  }

  public int getPathIndex() {
    return pathIndex;
  }
}
