/*
 * Replaces selected text boxes and text bubbles with vector shapes in the same canvas slots.
 * doWork sorts the members by canvas order and walks them from last to first, removing each as
 * ChildData. A bubble is replaced by a clip-art group holding its shapes with their transforms
 * applied, plus the text outline. A plain text box is replaced by the text's outline, named after
 * its text. Replacement IDs from the first run are requested again on redo, and undoWork removes
 * the replacements, found through the post-action selection, and reinserts the recorded originals.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Converts the selected text boxes and text bubbles into shapes.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ConvertTextToShapeAction extends Action
  {
  ChildData[] originals;
  long[] replacementIDs;

  /**
   * Two passes over the input, one to count text boxes and bubbles and one to fill an array of
   * that size in input order; with the flag set, a selection holding none throws instead of
   * returning an empty array.
   */
  public static VisualMember[] isolateTextBoxes(Object[] obj, boolean throwExceptionIfNoneFound)
    {
    int count = 0;
    for (int a = 0; a < obj.length; a++)
      {
      if (VisualMemberUtils.isTextOrTextBubble(obj[a]))
        count++;
      }
    if (count == 0 && throwExceptionIfNoneFound)
      throw new RuntimeException("No shapes with active text boxes were found in the current selection.");
    VisualMember[] s = new VisualMember[count];
    count = 0;
    for (int a = 0; a < obj.length; a++)
      {
      if (VisualMemberUtils.isTextOrTextBubble(obj[a]))
      s[count++] = (VisualMember)obj[a];
      }
    return s;
    }

  public ConvertTextToShapeAction(InitiatingActionContext context)
    throws LockedException
    {
    // Filtering runs before the base constructor, so a selection without text throws and no action
    // is created.
    super(context, isolateTextBoxes(  context.getSelectionModel().getLeafObjects(), true) );
    }

  protected void doWork(ActionContext context)
    throws Exception
    {
    DocumentNode[] vc = getChangedObjects(context);
    // Every index below is taken in this canvas, the first member's.
    VisualCanvas parent = ((VisualMember)vc[0]).getCanvas();
    vc = parent.sortChildren(vc);
    DocumentNode[] newSelection = new DocumentNode[vc.length];

    originals = new ChildData[vc.length];
    // Allocated once and kept across redo; -1 marks a slot whose replacement has no ID yet.
    if (replacementIDs == null)
      {
      replacementIDs = new long[originals.length];
      for (int a = 0; a < replacementIDs.length; a++)
        replacementIDs[a] = -1;
      }

    // Walking from the end means each remove and insert at an index leaves the indices of earlier
    // members unchanged.
    for (int a = vc.length-1; a >= 0; a--)
      {
      // Gives -1 when the text box sits inside a scroll pane rather than directly in the canvas;
      // the else branch handles that.
      int index = parent.getIndex(vc[a]);
      VisualMember newGuy = null;

      if (VisualMemberUtils.isTextBubble(vc[a]))
        {
        originals[a] = new ChildData(vc[a]);
        originals[a].remove(context);

        Vector s = new Vector();
        VisualGroup g = (VisualGroup)vc[a];
        AffineTransform groupT = g.getTransform();
        // Starting from the identity, addShapes applies the group's own transform to its children,
        // so they come out in canvas coordinates.
        addShapes(s, g, new AffineTransform());

        VisualTextBox vtb = VisualMemberUtils.getTextBox(g);
        Rectangle2D bds = vtb.getBounds();
        // In a scroll pane the pane's bounds are the visible area, so they become the clip.
        if (vtb.getParent() instanceof VisualScrollPane)
          bds = ((VisualScrollPane)vtb.getParent()).getBounds();

        String vtxt = vtb.getText();
        int x = 0;
        // Adds the text outline only if the text holds a non-whitespace character: "  " runs x to
        // its length and breaks with nothing added, while " a" stops at x = 1.
        while (true)
          {
          if (x == vtxt.length())
            break;
          char t = vtxt.charAt(x);
          if (!Character.isWhitespace(t))
            {
            VisualShape outline = vtb.toShape();
            outline.setStrokeActive(false);
            outline.setClipping(bds);
            // The text is given the group transform here because it does not pass through
            // addShapes.
            outline.transform(groupT);
            s.add(outline);
            break;
            }
          x++;
          }

        newGuy = VisualGroup.createGroup(s.toArray());
        ((VisualGroup)newGuy).setClipArt(true);
        }
      else
        {
        if (index == -1)
          if (vc[a].getParent() instanceof VisualScrollPane)
            {
            // The scroll pane itself is removed and replaced, taking its index in the canvas.
            vc[a] = vc[a].getParent();
            index = parent.getIndex(vc[a]);
            }

        originals[a] = new ChildData(vc[a]);
        originals[a].remove(context);

        double x = 0;
        double y = 0;
        if (vc[a] instanceof VisualScrollPane)
          vc[a] = ((VisualScrollPane)vc[a]).getChildAt(0);

        // The text box inside the pane supplies the text and the outline.
        VisualTextBox vs = (VisualTextBox)vc[a];
        String name = vs.getText();
        newGuy = vs.toShape();
        newGuy.translate(x, y);

        ((VisualShape)newGuy).setStrokeActive(false);

        // The new shape is named after its text.
        newGuy.setName(name);
        }

      // The replacement goes into the slot the original left.
      TreePosition tp = TreePosition.forChildIndex(parent, index);
      tp.insertNode(newGuy,getTreeModel(context), false);

      newSelection[a] = newGuy;

      if (replacementIDs[a] == -1)
        replacementIDs[a] = newGuy.getID();
      else
        newGuy.requestID(replacementIDs[a]);
      }

    setSelectionAfterAction(newSelection);
    }

  protected void undoWork(ActionContext context)
    throws Exception
    {
    DocumentNode[] replacements = getSelectionAfterAction(context);
    TreePosition.removeNodeFromParent(getTreeModel(context), replacements);

    // Forward order, the reverse of the removal order in doWork.
    for (int a = 0; a < originals.length; a++)
      originals[a].reinsert(context);
    }

  protected boolean concatenateAfter(ActionContext context, Action successiveAction)
    {
    return false;
    }

  private void addShapes(Vector v, DocumentNode m, AffineTransform at)
    {
    // Each shape gets its own transform followed by everything accumulated above it:
    // preConcatenate applies at after selfT, so a shape scaled by 2 in a group translated by (10,
    // 0) maps (1, 1) to (2, 2) and then to (12, 2).
    if (m instanceof VisualShape)
      {
      VisualShape vs = (VisualShape)m;
      AffineTransform selfT = vs.getTransform();
      selfT.preConcatenate(at);
      vs.transform(selfT);
      v.add(m);
      }
    else
    if (m instanceof VisualGroup)
      {
      // A group passes its transform, combined with the one from above, down to each child.
      VisualGroup vg = (VisualGroup)m;
      AffineTransform groupT = vg.getTransform();
      groupT.preConcatenate(at);

      int size = vg.getChildCount();
      for (int a = 0; a < size; a++)
        addShapes(v, vg.getChildAt(a), groupT);
      }
    }
  }
