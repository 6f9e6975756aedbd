/*
 * Merges several visual members into one shape whose outline is the even-odd union of their
 * outlines, and puts it where the topmost member sat. doWork records each member as ChildData,
 * removes them all, and builds a GeneralPath from plain shapes and from the direct shape children
 * of groups. It then inserts the new shape under the first member's parent and selects it.
 * undoWork removes that shape from its canvas and reinserts the recorded members. The ID handed
 * out on the first run is reused on every redo, and the array constructor rejects an empty member
 * list.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
* Combines the specified objects into one object.
*/
public class CombineShapesAction extends Action
  {
  VisualCanvas oldParent, newParent, parent;
  ImageFilter filter;

  /**
   * Removal records for the merged members, filled by doWork and consumed and cleared by undoWork.
   */
  Action.ChildData[] originals;

  public CombineShapesAction(InitiatingActionContext context, Object[] objects)
    throws LockedException
    {
    this(context, isolateVisualMembers(objects));
    }

  public CombineShapesAction(InitiatingActionContext context, VisualMember m)
    throws LockedException
    {
    this(context, new VisualMember[] {m});
    }

  public CombineShapesAction(InitiatingActionContext context, VisualMember[] vm)
    throws LockedException
    {
    super(context, vm);

    // Checked after super, so the base action is built before an empty list is refused.
    if (vm.length == 0)
      throw new IllegalArgumentException("Illegal attempt to flattern zero members.");
    }

  public void setImageFilter(ImageFilter f)
    {
    filter = f;
    }

  /**
   * Keeps only the VisualMember entries, in their input order, with a counting pass to size the
   * array and a second pass to fill it; it may return an empty array, which the array constructor
   * rejects.
   */
  public static VisualMember[] isolateVisualMembers(Object[] objects)
    {
    int count = 0;
    for (int a = 0; a < objects.length; a++)
      if (objects[a] instanceof VisualMember)
        count++;
    VisualMember[] vm = new VisualMember[count];
    count = 0;
    for (int a = 0; a < objects.length; a++)
      if (objects[a] instanceof VisualMember)
        vm[count++] = (VisualMember)objects[a];
    return vm;
    }

  public boolean concatenateAfter(ActionContext context, Action successiveAction)
    {
    return false;
    }

  /**
   * ID given to the merged shape on the first run; -1 until then.
   */
  long newGuyID = -1;

  protected void doWork(ActionContext context)
    throws Exception
    {
    DocumentNode[] vc = getChangedObjects(context);
    originals = new ChildData[vc.length];

    for (int a = 0; a < vc.length; a++)
      {
      if (vc[a] == null)
        throw new NullPointerException("There was no object");
      // Every member needs a parent, since the merged shape is inserted into the first member's
      // parent.
      if (((VisualMember)vc[a]).getParent() == null)
        throw new NullPointerException("There was no parent");
      originals[a] = new ChildData(vc[a]);
      }

    // The merged shape goes under the first member's parent; the index math below assumes every
    // member shares it.
    VisualComponent _parent = (VisualComponent)((VisualMember)vc[0]).getParent();
    vc = _parent.sortChildren(vc);

    // Subtracting the other members from the last sorted member's index gives its slot once the
    // others are gone: members at 3, 5 and 7 give 7 - 2 = 5, which is where the member at 7 sits
    // after 3 and 5 are removed.
    int newIndex = _parent.getIndex(vc[vc.length-1]) - (vc.length-1);

    // Removed in reverse of recording order; undoWork reinserts in forward order.
    for (int a = originals.length-1; a >= 0; a--)
      originals[a].remove(context);

    // Even-odd winding turns areas covered by an even number of outlines into holes, so two
    // overlapping squares leave their overlap empty.
    GeneralPath theShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    for (int v = 0; v < vc.length; v++)
      {
      if (vc[v] instanceof VisualShape)
        {
        VisualShape visualShape = (VisualShape)vc[v];
        appendVisualShape (theShape, visualShape);
        } else
      if (vc[v] instanceof VisualGroup)
        {
        // Only direct shape children of a group count; a group nested inside it adds nothing.
        DocumentNode[] dc = ((VisualGroup)vc[v]).getChildArray();
        for (int d = 0; d < dc.length; d++)
          if (dc[d] instanceof VisualShape)
            {
            appendVisualShape(theShape, (VisualShape)dc[d]);
            }
        }
      }

    VisualShape newShape = new VisualShape(theShape, false);

    boolean strokeset = false;
    boolean fillset = false;
    for (int a = 0; a < vc.length; a++)
      {
      if (!strokeset && vc[a] instanceof HasStroke)
        {
        newShape.setStroke(((HasStroke)vc[a]).getStroke());
        strokeset = false;
        }
      if (!fillset && vc[a] instanceof Fillable)
        {
        newShape.setFill(((Fillable)vc[a]).getFill());
        fillset = false;
        }
      }

    if (_parent instanceof VisualCanvas)
      {
      VisualCanvas vcan = (VisualCanvas)_parent;
      vcan.insert(newShape,newIndex,false);
      } else
    _parent.insert(newShape,newIndex);

    // Redo asks for the ID the first run handed out, so the rebuilt shape keeps one identity
    // across undo and redo.
    if (newGuyID == -1)
      newGuyID = newShape.getID();
    else
      newShape.requestID(newGuyID);

    setSelectionAfterAction(new DocumentNode[] {newShape});
    }

  private void appendVisualShape(GeneralPath appendTo, VisualShape vs)
    {
    // Appended without connecting, so each outline starts its own subpath rather than being joined
    // to the end of the previous one.
    Shape shape = vs.getOutline(false);
    appendTo.append(shape, false);
    }

  protected void undoWork(ActionContext context)
    throws Exception
    {
    // The first entry is the merged shape stored by doWork.
    DocumentNode[] selectedChildren = getSelectionAfterAction(context);
    VisualCanvas vc = ((VisualMember)selectedChildren[0]).getCanvas();

    vc.remove(selectedChildren[0]);

    DocumentNode[] newSelection = new DocumentNode[originals.length];
    for (int a = 0; a < originals.length; a++)
      {
      DocumentNode child = originals[a].reinsert(context);
      newSelection[a] = child;
      }
    setSelectionBeforeAction(newSelection);
    // Cleared so the records are not held after undo; doWork builds a fresh array on redo.
    originals = null;
    }
  }
