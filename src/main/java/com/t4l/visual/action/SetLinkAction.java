/*
 * Sets hyperlink properties from a Hashtable of values on the selected VisualComponents, with
 * undo. getChangedObjects redirects a member inside a button group to the group, and a scroll pane
 * holding a lone text box to that text box. On its first run doWork saves each target's prior
 * state: a written snapshot and the text selection for a text box, or the existing Hyperlink for
 * other members. It then loads the values into a clone of each link, or into a new one. undoWork
 * restores from those tables, and concatenateAfter takes an earlier action's tables.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.html.Hyperlink;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class SetLinkAction extends Action {

  /**
   * Property values loaded into each target's link; the caller's table is held by reference, not
   * copied.
   */
  Hashtable values;                //hashtable of values
  /**
   * Member ID, as a Long, to a File snapshot for a text box or the prior Hyperlink otherwise; a
   * member without a link gets no entry, which undo reads as null.
   */
  Hashtable originals;
  /**
   * Text-box ID to its int[] selection, start at index 0 and end at index 1, as passed to
   * setSelection.
   */
  Hashtable originalSelections;    //set by the first run

  /**
   * Two passes: count the VisualComponent entries to size the array, then copy them in order;
   * other objects are dropped.
   */
  public static VisualComponent[] isolateVisualComponents(Object[] objects) {
    int ctr=0;
    for (int i=0; i<objects.length; i++) {
      if (objects[i] instanceof VisualComponent) {
        ctr++;
      }
    }
    VisualComponent[] components=new VisualComponent[ctr];
    ctr=0;
    for (int i=0; i<objects.length; i++) {
      if (objects[i] instanceof VisualComponent) {
        components[ctr++]=(VisualComponent)objects[i];
      }
    }
    return components;
  }

  /**a convenience method in case you just want a single value to set*/
  private static Hashtable createTable(String key,Object value) {
    // A null value is refused at once, with the key as the exception message.
    if (value==null) throw new NullPointerException(key);
    Hashtable table=new Hashtable();
    table.put(key,value);
    return table;
  }

  /**
   *  sets a single property of the link on the current selection.
   */
  public SetLinkAction(InitiatingActionContext context,String key,Object value,Object eventKey) throws LockedException {
    // Acts on the current selection of the context's selection model.
    this(context,context.getSelectionModel().getSelection(),SetLinkAction.createTable(key,value),eventKey);
  }

  public SetLinkAction(InitiatingActionContext context,Hashtable values,Object eventKey) throws LockedException {
    this(context,context.getSelectionModel().getSelection(),values,eventKey);
  }

  public SetLinkAction(InitiatingActionContext context,DocumentNode[] objects,String key,Object value,Object eventKey) throws LockedException {
    this(context,objects,SetLinkAction.createTable(key,value),eventKey);
  }

  public SetLinkAction(InitiatingActionContext context,DocumentNode[] objects,Hashtable values,Object eventKey) throws LockedException {
    super(context,SetLinkAction.isolateVisualComponents(objects),eventKey);
    this.values=values;
  }

  /**
   *returns the objects that were changed, with members of button groups replaced
   *by their group and a scroll pane holding a single text box replaced by the text box.
   */
  public DocumentNode[] getChangedObjects(ActionContext context,boolean throwExceptionIfMissing) {
    DocumentNode[] changedObjects=super.getChangedObjects(context,throwExceptionIfMissing);
    // A set, so several members of one button group collapse to a single group entry; the returned
    // order follows HashSet iteration, not selection order.
    Set changedObjectSet=new HashSet(Arrays.asList(changedObjects));
    for (int i=0; i<changedObjects.length; i++) {
      //if it's a VisualMember with a VisualGroup which is a button, set on the button instead
      if (changedObjects[i] instanceof VisualMember) {
        VisualMember vm=(VisualMember)changedObjects[i];
        VisualGroup group=vm.getParentGroup(vm);
        if (group!=null && group.isButton()) {
          changedObjectSet.remove(vm);
          changedObjectSet.add(group);
        }
        else if (vm instanceof VisualScrollPane && vm.getChildCount()==1 && vm.getChildAt(0) instanceof VisualTextBox) {
          changedObjectSet.remove(vm);
          changedObjectSet.add(vm.getChildAt(0));
        }
      }

    }
    return (VisualComponent[])changedObjectSet.toArray(new VisualComponent[changedObjectSet.size()]);
  }

  /**
   *apply the link to all selected objects
   */
  protected void doWork(ActionContext context) throws Exception {
    // Keeps the selection unchanged across the action.
    setSelectionAfterAction(getSelectionBeforeAction(context));
    Object[] changedObjects=getChangedObjects(context);
    // Snapshots are taken only when originals is null, so a redo, or an action that took tables
    // from an earlier one, keeps the earlier values.
    if (originals==null) {
      originals=new Hashtable();
      originalSelections=new Hashtable();
      for (int i=0; i<changedObjects.length; i++) {
        VisualMember member=(VisualMember)changedObjects[i];
        if (member instanceof VisualTextBox) {
          VisualTextBox textBox=(VisualTextBox)member;
          // A text box is saved whole, and restored whole on undo.
          File file=writeObject(member,true);
          originals.put(new Long(member.getID()),file);
          originalSelections.put(new Long(member.getID()),textBox.getSelection());
        }
        else {
          Hyperlink link=member.getLink();
          if (link!=null) originals.put(new Long(member.getID()),link);
        }
      }
    }
    for (int i=0; i<changedObjects.length; i++) {
      VisualMember member=(VisualMember)changedObjects[i];
      //restore the text box's original selection
      if (member instanceof VisualTextBox) {
        VisualTextBox textBox=(VisualTextBox)member;
        // The selection recorded on the first run is put back before setLink, so a redo acts on
        // the same selection as the first run.
        int[] oldSelection=(int[])originalSelections.get(new Long(member.getID()));
        if (oldSelection!=null) {
          textBox.setSelection(oldSelection[0],oldSelection[1]);
        }
      }
      Hyperlink link=member.getLink();
      if (link==null) {
        link=new Hyperlink(values);
      }
      else {
        // Loading into a clone leaves the Hyperlink saved in originals unchanged for undo.
        link=(Hyperlink)link.clone();
        link.load(values);
      }
      member.setLink(link);
    }
  }

  /**
   *undo the link to selected objects
   */
  protected void undoWork(ActionContext context) throws Exception {
    Object[] changedObjects=getChangedObjects(context);
    for (int i=0; i<changedObjects.length; i++) {
      VisualMember member=(VisualMember)changedObjects[i];
      VisualGroup group=member.getParentGroup(member);
      // A member of a button group is looked up by the group's ID, the key doWork stored.
      if (group!=null && group.isButton()) member=group;
      Object old=originals.get(new Long(member.getID()));
      if (member instanceof VisualTextBox) {
        VisualTextBox tb=(VisualTextBox)member;
        // Assumes doWork saved a snapshot and selection for this text box.
        tb.assign(readObject((File)old));
        int[] selection=(int[])originalSelections.get(new Long(member.getID()));
        tb.setSelection(selection[0],selection[1]);
      }
      else if (old==null) {
        member.setLink(null);
      }
      else {
        // Sets a clone, so the saved link stays unchanged for later undo and redo cycles.
        member.setLink((Hyperlink)((Hyperlink)old).clone());
      }
    }
  }

  /**
   *combines with an earlier link action, keeping its original values.
   */
  protected boolean concatenateAfter(ActionContext context,Action earlierAction) {
    // Always merges; sharing the earlier action's tables means undo restores the state that
    // earlier action saved.
    SetLinkAction earlier=(SetLinkAction)earlierAction;
    originals=earlier.originals;
    originalSelections=earlier.originalSelections;
    return true;
  }
}
