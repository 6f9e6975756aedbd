/*
 * Adds or clears soft links between visual members as an undoable action. The first constructor
 * links each changed object to a link member, or with removeLink adds no links. The second
 * constructor, when all is true, clears every soft link of the changed objects. doWork saves the
 * current links as IDs, clears the link member's own links, and then applies the change. undoWork
 * rebuilds both sets of links by looking each ID up in the canvas document. concatenateAfter
 * returns false, so these actions do not merge.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

public class SetSoftlinkAction extends Action
{
  /**
   * linkID stays -1 when the action is built with the second constructor.
   */
  long linkID = -1;
  boolean remove = false;
  boolean removeall = false;
  /**
   * originalLinks[a] holds, in order, the IDs that changed object a was soft-linked to before
   * doWork.
   */
  long[][] originalLinks;
  long[] linkMemberLinks;
  public SetSoftlinkAction(Action.InitiatingActionContext iac, DocumentNode[] changedObjects, VisualMember linkObject, boolean removeLink)
    throws LockedException
  {
    super(iac, changedObjects);
    linkID = linkObject.getID();
    this.remove = removeLink;
  }
  public SetSoftlinkAction(Action.InitiatingActionContext iac, DocumentNode[] changedObjects, boolean all)
    throws LockedException
  {
    super(iac, changedObjects);
    this.removeall = all;
    this.remove = true;
  }
  protected void doWork(final Action.ActionContext ac) throws Exception
  {
    DocumentNode[] cos = getChangedObjects(ac);
    if (cos.length == 0)
    {
      // The first changed object supplies the canvas and document used for every ID lookup, so an
      // empty list cannot go on.
      throw new IllegalArgumentException( "There are no changed objects in the Action." );
    }
    VisualCanvas vc = ((VisualMember)cos[0]).getCanvas();
    VisualMember linkMember = (VisualMember)vc.getDocument().getObjectByID(linkID);
    originalLinks = new long[cos.length][];
    for (int a = 0; a < cos.length; a++)
    {
      VisualMember m = (VisualMember)cos[a];
      // Soft-link entries are either members or Long IDs, and both are saved as IDs.
      Object[] links = m.getSoftLinks();
      originalLinks[a] = new long[links.length];
      for (int z = 0; z < links.length; z++)
      {
        Object linkObject = links[z];
        if (linkObject instanceof VisualMember)
        {
          originalLinks[a][z] = ((VisualMember)linkObject).getID();
        }
        else
        {
          originalLinks[a][z] = ((Long)linkObject).longValue();
        }
      }
    }
    if (linkMember != null)
    {
      Object[] links = linkMember.getSoftLinks();
      linkMemberLinks = new long[links.length];
      for (int z = 0; z < links.length; z++)
      {
        Object linkObject = links[z];
        if (linkObject instanceof VisualMember)
        {
          linkMemberLinks[z] = ((VisualMember)linkObject).getID();
        }
        else if (linkObject instanceof Long)
        {
          linkMemberLinks[z] = ((Long)linkObject).longValue();
        }
      }
      // The link member's own links are cleared whenever its ID resolves, even when the action
      // adds links.
      linkMember.unSoftlinkAll();
    }
    for (int a = 0; a < cos.length; a++)
    {
      VisualMember m = (VisualMember)cos[a];
      // With removeall each object loses all its links. With remove alone only the link member's
      // links change. Otherwise each object is linked to linkMember.
      if (removeall)
      {
        m.unSoftlinkAll();
      }
      else if (!remove)
      {
        m.addSoftlink(linkMember);
      }
    }
  }
  protected void undoWork(final Action.ActionContext ac) throws Exception
  {
    DocumentNode[] changedObjects = getChangedObjects(ac);
    VisualCanvas vc = ((VisualMember)changedObjects[0]).getCanvas();
    VisualMember linkMember = (VisualMember)vc.getDocument().getObjectByID(linkID);
    if( linkMember != null )
    {
      linkMember.unSoftlinkAll();
      for( int a = 0; a < linkMemberLinks.length; a++ )
      {
        // The saved IDs are turned back into members through the same document.
        linkMember.addSoftlink((VisualMember)vc.getDocument().getObjectByID(linkMemberLinks[a]));
      }
    }
    for( int a = 0; a < changedObjects.length; a++ )
    {
      VisualMember m = (VisualMember)changedObjects[a];
      long[] s = originalLinks[a];
      // Clearing first means the restore replaces the current links instead of adding to them.
      m.unSoftlinkAll();
      for (int b = 0; b < s.length; b++)
      {
        m.addSoftlink((VisualMember)vc.getDocument().getObjectByID(s[b]));
      }
    }
  }
  protected boolean concatenateAfter(final Action.ActionContext ac, Action toBeStored)
  {
    return false;
  }
}
