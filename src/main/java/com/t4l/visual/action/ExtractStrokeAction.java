/*
 * Turns the stroke of each selected stroked shape into a filled shape. The stroked outline becomes
 * an Area, filled with the stroke's paint and given the original's transform. It is inserted right
 * after the original in the canvas's child list, and the original's stroke is then switched off.
 * The static filter admits only shapes with an active stroke and throws when there are none. New
 * shapes are selected after the action and keep their first-run IDs on redo; undoWork removes
 * those selected shapes and switches every original stroke back on.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Arrays;

import javax.swing.tree.DefaultTreeModel;

/**
* Turns the stroke of each selected shape into a separate filled shape.
*/
public class ExtractStrokeAction extends Action
  {
  /**
   * IDs of the new fill shapes, one per original, set on the first run; -1 until then.
   */
  long[] newStrokeIDs;

  /**
   * A counting pass then a filling pass, both keeping only shapes whose stroke is active, in input
   * order.
   */
  public static VisualShape[] isolateStrokedShapes(Object[] objects, boolean throwExceptionIfNoneFound)
    {
    int count = 0;
    for (int a = 0; a < objects.length; a++)
      if (objects[a] instanceof VisualShape)
        if (((VisualShape)objects[a]).isStrokeActive())
          count++;
    if (count == 0 && throwExceptionIfNoneFound)
      throw new RuntimeException("No shapes with active strokes were found in the current selection.");
    VisualShape[] vm = new VisualShape[count];
    count = 0;
    for (int a = 0; a < objects.length; a++)
      if (objects[a] instanceof VisualShape)
        {
        VisualShape vs = (VisualShape)objects[a];
        if (vs.isStrokeActive())
          vm[count++] = vs;
        }
    return vm;
    }

  public ExtractStrokeAction(InitiatingActionContext context)
    throws LockedException
    {
    super(context, isolateStrokedShapes(context.getSelectionModel().getSelection(), true));
    }

  protected void doWork(ActionContext context)
    throws Exception
    {
    DocumentNode[] vc = getChangedObjects(context);
    DocumentNode[] newSelection = new DocumentNode[vc.length];

    if (newStrokeIDs == null)
      {
      newStrokeIDs = new long[vc.length];
      Arrays.fill(newStrokeIDs, -1);
      }

    for (int a = 0; a < vc.length; a++)
      {
      VisualShape selfShape = (VisualShape)vc[a];
      VisualCanvas parent = selfShape.getCanvas();
      // The new shape goes right after its original: an original at 3 gives a new shape at 4.
      int index = parent.getIndex(selfShape);
      index++;

      Shape s = selfShape.getStrokedShape();
      // Area turns the stroke's outline into a region to fill.
      VisualShape vs = new VisualShape(new Area(s));
      vs.setFillActive(true);
      vs.setFill(selfShape.getStrokePaint());
      vs.setStrokeActive(false);
      // Same transform, so the fill lines up with the stroke it replaces.
      vs.setTransform(selfShape.getTransform());
      selfShape.setStrokeActive(false);

      // Redo asks for the first run's ID so the new shape keeps its identity.
      if (newStrokeIDs[a] != -1)
        vs.requestID(newStrokeIDs[a]);
      else
        newStrokeIDs[a] = vs.getID();

      DefaultTreeModel model = getTreeModel(context);
      TreePosition tp = TreePosition.forChildIndex(parent, index);
      tp.insertNode(vs, model, false);
      newSelection[a] = vs;

      }
    setSelectionAfterAction(newSelection);
    }

  protected void undoWork(ActionContext context)
    throws Exception
    {
    // The new shapes, as selected by doWork.
    DocumentNode[] vc = getSelectionAfterAction(context);
    DefaultTreeModel model = getTreeModel(context);

    for (int a = 0; a < vc.length; a++)
      {
      // Going through the tree model notifies its listeners of each removal; without a model the
      // node is detached directly.
      if (model != null)
        model.removeNodeFromParent(vc[a].getTreeNodeView());
      else
        vc[a].removeFromParent();
      }

    // Every changed shape had an active stroke when filtered, so switching strokes back on
    // restores them.
    vc = getChangedObjects(context);
    for (int a = 0; a < vc.length; a++)
      ((VisualShape)vc[a]).setStrokeActive(true);
    }

  protected boolean concatenateAfter(ActionContext context, Action successiveAction)
    {
    return false;
    }
  }
