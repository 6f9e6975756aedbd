/*
 * Sets named animation properties on a group of members as one undoable action, keyed by property
 * name. The constructor saves, for each key in newValues, every member's current value under that
 * member's ID. doWork writes each new value to every changed member. undoWork reads back each
 * member's saved value by its ID. Actions that share a non-null eventKey merge, so repeated
 * changes from one event undo together.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.editor.ObjAnimationPropertiesEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.Enumeration;
import java.util.Hashtable;

public class SetObjectAnimationValuesAction extends Action
{
  private static final long serialVersionUID = 1L;
  Hashtable newValues;
  /**
   * Maps each property key to a table from member ID (Long) to the value the member had before the
   * change.
   */
  Hashtable oldValues;

  /**
   * Merging needs both actions to have equal, non-null keys.
   */
  Object eventKey;

  /**
   * Hashtable cannot store null, so this marker stands in for a missing value and turns back into
   * null when written.
   */
  public static final Object NULL_VALUE = new Object();

  public SetObjectAnimationValuesAction(final Action.InitiatingActionContext iac, VisualMember[] changedObjects, final Hashtable newValues, Object eventKey)
      throws LockedException
  {
    super(iac, changedObjects);
    this.newValues = newValues;
    this.oldValues = new Hashtable();
    this.eventKey = eventKey;

    // The old values are saved here at construction, before doWork has run.
    Enumeration keys = newValues.keys();
    while( keys.hasMoreElements() )
    {
      String key = (String)keys.nextElement();
      Hashtable oldValuesForKey = new Hashtable();
      oldValues.put(key, oldValuesForKey);
      for( int a = 0; a < changedObjects.length; a++ )
      {
        Long idAsLong = new Long(changedObjects[a].getID());
        Object versionWithinObject = ObjAnimationPropertiesEditor.getValue(changedObjects[a], key);

        if( versionWithinObject == null )
        {
          versionWithinObject = NULL_VALUE;
        }

        oldValuesForKey.put(idAsLong, versionWithinObject);
      }
    }
  }

  protected boolean concatenateAfter(final Action.ActionContext ac, Action toBeStored)
  {
    if( !(toBeStored instanceof SetObjectAnimationValuesAction) )
      return false;
    SetObjectAnimationValuesAction action = (SetObjectAnimationValuesAction)toBeStored;

    if( eventKey == null || action.eventKey == null )
    {
      return false;
    }
    if( !eventKey.equals(action.eventKey) )
    {
      return false;
    }

    Hashtable concatenatedOldValues = new Hashtable();
    // The earlier old values are added last, so for a key set by both actions the oldest value wins.
    concatenatedOldValues.putAll(oldValues);
    concatenatedOldValues.putAll(action.oldValues);
    oldValues = concatenatedOldValues;

    Hashtable concatenatedNewValues = new Hashtable();
    // Here this action's new values go in last, so for a shared key the later value wins. For
    // example, a key set to 1 and then to 2 redoes to 2.
    concatenatedNewValues.putAll(action.newValues);
    concatenatedNewValues.putAll(newValues);
    newValues = concatenatedNewValues;

    return true;
  }

  protected void doWork(final Action.ActionContext ac) throws Exception
  {
    DocumentNode[] changedObjects = getChangedObjects(ac);

    Enumeration keys = newValues.keys();
    while( keys.hasMoreElements() )
    {
      String key = (String)keys.nextElement();
      Object value = newValues.get(key);

      for( int a = 0; a < changedObjects.length; a++ )
      {
        // A NULL_VALUE entry in newValues clears the property by passing null.
        if( NULL_VALUE.equals(value) )
        {
          ObjAnimationPropertiesEditor.setValue((VisualMember)changedObjects[a], key, null);
        }
        else
        {
          ObjAnimationPropertiesEditor.setValue((VisualMember)changedObjects[a], key, value);
        }
      }
    }
  }

  protected void undoWork(final Action.ActionContext ac) throws Exception
  {
    DocumentNode[] changedObjects = getChangedObjects(ac);

    Enumeration keys = oldValues.keys();
    while( keys.hasMoreElements() )
    {
      String key = (String)keys.nextElement();
      Hashtable oldValuesForKey = (Hashtable)oldValues.get(key);

      for( int a = 0; a < changedObjects.length; a++ )
      {
        Long idAsLong = new Long(changedObjects[a].getID());
        // A member ID with no saved entry under this key gives null, which is then written just
        // like NULL_VALUE.
        Object versionWithinObject = oldValuesForKey.get(idAsLong);

        if( versionWithinObject == NULL_VALUE )
        {
          ObjAnimationPropertiesEditor
              .setValue((VisualMember)changedObjects[a], key, null);
        }
        else
        {
          ObjAnimationPropertiesEditor.setValue(
              (VisualMember)changedObjects[a], key, versionWithinObject);
        }
      }
    }
  }

}
