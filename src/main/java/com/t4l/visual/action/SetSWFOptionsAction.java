/*
 * Sets the looping flag on the selected SWF members as an undoable action. The constructor keeps
 * only the VisualSWFMember leaves of the selection and throws when there are none. doWork saves
 * each member's current flag by ID on its first run, then sets newLoop on every member. undoWork
 * restores each flag by looking up the member's ID. concatenateAfter returns false, so these
 * actions do not merge.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualSWFMember;

import java.util.Hashtable;

public class SetSWFOptionsAction extends Action
{
  /**
   * Maps member ID (Long) to a one-element boolean array holding the earlier looping flag; it
   * stays null until the first doWork.
   */
  Hashtable originals;
  boolean newLoop;
  public SetSWFOptionsAction(Action.InitiatingActionContext iac, boolean loop)
    throws LockedException
  {
    super(iac, isolateVisualSWFMembers(iac.getSelectionModel().getLeafObjects()));
    this.newLoop = loop;

    if (getChangedObjects(iac).length == 0)
    {
      throw new RuntimeException("No objects in the selection were VisualSWFMember, or the selection was empty.");
    }
  }
  /**
   * The first pass counts the SWF members to size the array, and the second copies them in their
   * original order.
   */
  public static VisualComponent[] isolateVisualSWFMembers(Object[] cos)
  {
    int ct = 0;
    for (int a = 0; a < cos.length; a++)
    {
      if (cos[a] instanceof com.t4l.visual.VisualSWFMember)
      {
        ct += 1;
      }
    }
    VisualComponent[] ret = new VisualComponent[ct];
    ct = 0;
    for (int a = 0; a < cos.length; a++)
    {
      if (cos[a] instanceof com.t4l.visual.VisualSWFMember)
      {
        ret[ct++] = (com.t4l.visual.VisualSWFMember) cos[a];
      }
    }
    return ret;
  }
  protected boolean concatenateAfter(final Action.ActionContext ac, Action toBeStored) { return false; }
  protected void doWork(final Action.ActionContext ac) throws Exception
  {
    Object[] cos = getChangedObjects(ac);
    // Saving only on the first run keeps the original flags across redo.
    if (originals == null)
    {
      originals = new Hashtable();
      for (int a = 0; a < cos.length; a++)
      {
        VisualSWFMember vsm = (VisualSWFMember)cos[a];
        boolean[] s = new boolean[1];
        Long l = new Long(vsm.getID());
        s[0] = vsm.isLooping();
        originals.put(l, s);
      }
    }
    for (int a = 0; a < cos.length; a++)
    {
      VisualSWFMember vsm = (VisualSWFMember)cos[a];
      vsm.setLooping(newLoop);
    }
  }
  protected void undoWork(final Action.ActionContext ac) throws Exception
  {
    Object[] cos = getChangedObjects(ac);
    for (int a = 0; a < cos.length; a++)
    {
      VisualSWFMember vsm = (VisualSWFMember)cos[a];
      // Looks the flag up by member ID rather than by position in the array.
      boolean[] s = (boolean[])originals.get(new Long(vsm.getID()));
      vsm.setLooping(s[0]);
    }
  }
}
