/*
 * Stores, edits and restores one text field of podcast-style episodes as an undoable action. The
 * constructors take the changed objects, or the current selection, and check that at least one
 * resolves to an episode. doWork saves the chosen field of each resolved episode on its first run,
 * then writes newValue to that field. undoWork resolves the episodes again and writes the saved
 * values back by position. concatenateAfter lets two edits of the same field undo as one step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

/**
 * Sets one text field, chosen by type, on each episode isolated from the changed objects;
 * objects that resolve to no episode are skipped in both doWork and undoWork.
 */
public class SetNetcastEpisodeAction extends Action
{
  /**
   * ctr numbers the type codes in declaration order, so TYPE_NAME is 0, TYPE_AUTHOR 1 and so on up
   * to TYPE_PUBDATE at 6.
   */
  private static int ctr;
  public static final int TYPE_NAME = ctr++;
  public static int TYPE_AUTHOR = ctr++;
  public static int TYPE_COPYRIGHT = ctr++;
  public static int TYPE_DESCRIPTION = ctr++;
  public static int TYPE_EMAIL = ctr++;
  public static int TYPE_NETCASTLINK = ctr++;
  public static int TYPE_PUBDATE = ctr++;
  String newValue;
  /**
   * Stays null until the first doWork, then keeps one saved value per resolved episode for
   * undoWork.
   */
  String[] oldValues;
  /**
   * Holds one of the TYPE_ codes; a code that matches none of them makes doWork and undoWork
   * change nothing.
   */
  int type;
  public SetNetcastEpisodeAction(Action.InitiatingActionContext iac, int type, String newValue )
    throws LockedException
  {
    this(iac, type, newValue, null);
  }
  public SetNetcastEpisodeAction(Action.InitiatingActionContext iac, DocumentNode[] changedObjects, int type, String newValue )
    throws LockedException
  {
    this(iac, changedObjects, type, newValue, null);
  }
  public boolean isVisual(Action.ActionContext ac) { return false; }
  public SetNetcastEpisodeAction(Action.InitiatingActionContext iac, int type, String newValue, Object eventKey)
    throws LockedException
  {
    // With no explicit objects, the selection model's current selection becomes the changed-object
    // list.
    this(iac, iac.getSelectionModel().getSelection(), type, newValue, eventKey);
  }
  public SetNetcastEpisodeAction(Action.InitiatingActionContext iac, DocumentNode[] changedObjects, int type, String newValue, Object eventKey)
    throws LockedException
  {

    super(iac, changedObjects, eventKey);
    this.type = type;
    this.newValue = newValue;
    // The check runs after super so that getChangedObjects can be used. A selection with no
    // netcast, channel or episode fails here rather than in doWork.
    if (isolateEpisode(getChangedObjects(iac)).length == 0)
    {
      throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
    }
  }
  public void normalize(Action.ActionContext ac) throws LockedException
  {
    super.normalize(ac);
    // The selection after the action is set to the selection before it, so applying the edit
    // leaves the selection where it was.
    setSelectionAfterAction(getSelectionBeforeAction(ac));
  }
  /**
   * Maps each object to an episode: a netcast becomes its channel, and a channel becomes its
   * selected episode. The checks fall through, so a netcast resolves to its channel's selected
   * episode. A null channel or episode fails instanceof and is dropped. The first pass counts
   * matches to size the array, and the second fills it in input order. For example, [netcast,
   * episode, other node] gives length 2 when the netcast's channel has a selected episode.
   */
  public static VisualNetcastEpisode[] isolateEpisode(Object[] cos)
  {
    int ct = 0;
    for (int a = 0; a < cos.length; a++)
    {
      Object cur = cos[a];
      if ( cur instanceof VisualNetcast )
      {
        cur = ((VisualNetcast) cur).getChannel();
      }
      if ( cur instanceof VisualNetcastChannel )
      {
        cur = ((VisualNetcastChannel) cur).getSelectedEpisode();
      }
      if (cur instanceof VisualNetcastEpisode)
      {
        ct += 1;
      }
    }

    VisualNetcastEpisode[] ret = new VisualNetcastEpisode[ct];
    ct = 0;
    // This pass must resolve each object exactly as the first pass did, because ct from that pass
    // sized ret.
    for (int a = 0; a < cos.length; a++)
    {
      Object cur = cos[a];
      if ( cur instanceof VisualNetcast )
      {
        cur = ((VisualNetcast) cur).getChannel();
      }
      if ( cur instanceof VisualNetcastChannel )
      {
        cur = ((VisualNetcastChannel) cur).getSelectedEpisode();
      }
      if (cur instanceof VisualNetcastEpisode)
      {
        ret[ct++] = (VisualNetcastEpisode) cur;
      }
    }
    return ret;
  }
  protected boolean isConsideringTree()
  {
    return false;
  }
  protected void doWork(Action.ActionContext ac) throws Exception
  {
    // Episodes are resolved afresh on every call. oldValues[a] matches cos[a] only while each
    // channel still has the same selected episode it had when the values were saved.
    Object[] cos = isolateEpisode(getChangedObjects(ac));
    // Skipping the save when oldValues is already set keeps the first run's values on redo, and
    // also keeps any values taken over through concatenateAfter.
    if (oldValues == null)
    {
      // oldValues is indexed like the isolated episodes.
      oldValues = new String[cos.length];
      for( int a = 0; a < cos.length; a++ )
      {
        if (cos[a] instanceof VisualNetcastEpisode) {
          if ( type == TYPE_NAME ) {
            this.oldValues[a] = ((VisualNetcastEpisode)cos[a]).getName();
          } else if ( type == TYPE_AUTHOR ) {
            this.oldValues[a] = ((VisualNetcastEpisode)cos[a]).getAuthor();
          } else if ( type == TYPE_COPYRIGHT ) {
            this.oldValues[a] = ((VisualNetcastEpisode)cos[a]).getCopyright();
          } else if ( type == TYPE_DESCRIPTION ) {
            this.oldValues[a] = ((VisualNetcastEpisode)cos[a]).getDescription();
          } else if ( type == TYPE_EMAIL ) {
            this.oldValues[a] = ((VisualNetcastEpisode)cos[a]).getEmail();
          } else if ( type == TYPE_NETCASTLINK ) {
            this.oldValues[a] = ((VisualNetcastEpisode)cos[a]).getNetcastLink();
          } else if ( type == TYPE_PUBDATE ) {
            this.oldValues[a] = ((VisualNetcastEpisode)cos[a]).getPubDate();
          }
        }
      }
    }
    // Every resolved episode gets the same newValue in the selected field.
    for( int a = 0; a < cos.length; a++ )
    {
      if (cos[a] instanceof VisualNetcastEpisode) {
        if ( type == TYPE_NAME ) {
          ((VisualNetcastEpisode)cos[a]).setName(newValue);
        } else if ( type == TYPE_AUTHOR ) {
          ((VisualNetcastEpisode)cos[a]).setAuthor(newValue);
        } else if ( type == TYPE_COPYRIGHT ) {
          ((VisualNetcastEpisode)cos[a]).setCopyright(newValue);
        } else if ( type == TYPE_DESCRIPTION ) {
          ((VisualNetcastEpisode)cos[a]).setDescription(newValue);
        } else if ( type == TYPE_EMAIL ) {
          ((VisualNetcastEpisode)cos[a]).setEmail(newValue);
        } else if ( type == TYPE_NETCASTLINK ) {
          ((VisualNetcastEpisode)cos[a]).setNetcastLink(newValue);
        } else if ( type == TYPE_PUBDATE ) {
          ((VisualNetcastEpisode)cos[a]).setPubDate(newValue);
        }
      }
    }
  }
  protected void undoWork(Action.ActionContext ac) throws Exception
  {
    Object[] cos = isolateEpisode(getChangedObjects(ac));
    // Restores each episode from the slot at the same index in oldValues.
    for( int a = 0; a < cos.length; a++ )
    {
      if (cos[a] instanceof VisualNetcastEpisode) {
        if ( type == TYPE_NAME ) {
          ((VisualNetcastEpisode)cos[a]).setName(oldValues[a]);
        } else if ( type == TYPE_AUTHOR ) {
          ((VisualNetcastEpisode)cos[a]).setAuthor(oldValues[a]);
        } else if ( type == TYPE_COPYRIGHT ) {
          ((VisualNetcastEpisode)cos[a]).setCopyright(oldValues[a]);
        } else if ( type == TYPE_DESCRIPTION ) {
          ((VisualNetcastEpisode)cos[a]).setDescription(oldValues[a]);
        } else if ( type == TYPE_EMAIL ) {
          ((VisualNetcastEpisode)cos[a]).setEmail(oldValues[a]);
        } else if ( type == TYPE_NETCASTLINK ) {
          ((VisualNetcastEpisode)cos[a]).setNetcastLink(oldValues[a]);
        } else if ( type == TYPE_PUBDATE ) {
          ((VisualNetcastEpisode)cos[a]).setPubDate(oldValues[a]);
        }
      }
    }
  }
  /**
   * Assumes the stored action is also a SetNetcastEpisodeAction and merges only when both set the
   * same field; keeping the
   * earlier action's old values makes a single undo return to the state before both.
   */
  protected boolean concatenateAfter(Action.ActionContext ac, Action toBeStored)
  {
    SetNetcastEpisodeAction snea = (SetNetcastEpisodeAction) toBeStored;
    // Edits of different fields stay separate, so a name change followed by an author change takes
    // two undos.
    if (snea.type != this.type)
    {
      return false;
    }
    this.oldValues = snea.oldValues;
    return true;
  }
}
