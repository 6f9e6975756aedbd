/*
 * Applies a set of look-property values to several visual members for each chosen mouse state, and
 * restores their earlier looks on undo. On the first doWork it saves each member's look per state
 * as XML, keyed by "ID state", then writes every queued property into every member and state
 * through setLookProperty and marks the member dirty. undoWork rebuilds the looks from those saved
 * XML strings. Consecutive actions with equal mouse-state sets merge: the later one keeps the
 * earliest saved looks and the union of values, with later values winning.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookBorder;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMember.MouseState;

import java.awt.Color;
import java.awt.Paint;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChangeLookAction
    extends Action {

  /**
   * Name of the border color property.
   */
  public static final String KEY_BORDER_COLOR = "borderColor";

  /**
   * Name of the border size property.
   */
  public static final String KEY_BORDER_SIZE = "borderSize";

  /**
   * Value that clears a property (it is set to null).
   */
  public static final Object VALUE_NO_FILE = "no-file";

  /**
   * Holder of the requested values to be changed.
   */
  Hashtable newValues = new Hashtable();

  /**
   * composite lookup with <DocumentID><space><mouse-state> mapping to XML text.
   */
  Hashtable<String, String> oldLooks;

  /**
   * The mouse states whose looks are read and written; never null once construction finishes,
   * because each constructor throws otherwise.
   */
  EnumSet<MouseState> mouseStates;

  /**
   * Construct an action that changes one look property for the given mouse states.
   */
  public ChangeLookAction(final InitiatingActionContext context, final VisualMember[] members, final String propertyName,
      final Object value, final EnumSet<MouseState> mouseStates, final Object eventKey) throws LockedException {
    super(context, members, eventKey);

    // Hashtable rejects null values, so a null value queues nothing and doWork then changes no
    // look.
    if (value != null) {
      newValues.put(propertyName, value);
    }

    // The check runs only after super, so the superclass constructor has already run with these
    // members when this throws.
    if (mouseStates == null) {
      throw new NullPointerException();
    }

    this.mouseStates = mouseStates;
  }

  public ChangeLookAction(final InitiatingActionContext context, final VisualMember member, final Hashtable properties,
      final MouseState mouseState, final Object eventKey) throws LockedException {
    // Wraps the single member and mouse state so the array and EnumSet constructor does the work.
    this(context, new VisualMember[] { member }, properties, EnumSet.of(mouseState), eventKey);
  }

  /**
   * Construct an action with a given properties change and mouse state.
   */
  public ChangeLookAction(final InitiatingActionContext context, final VisualMember[] members,
      final Hashtable properties, final EnumSet<MouseState> mouseStates, final Object eventKey) throws LockedException {
    super(context, members, eventKey);

    newValues.putAll(properties);

    if (mouseStates == null) {
      throw new NullPointerException();
    }

    this.mouseStates = mouseStates;
  }

  @Override
  protected boolean concatenateAfter(final ActionContext context, final Action earlierAction) {
    final ChangeLookAction prev = (ChangeLookAction) earlierAction;

    // The sets must match exactly; a set holding only DEFAULT does not merge with a larger set.
    if (!mouseStates.equals(prev.mouseStates)) {
      return false;
    }

    // get old looks
    if (prev.oldLooks != null) {
      // Keeping the earlier saved looks makes undo of the merged action return to the state before
      // the first change; if the earlier action has not run yet, doWork saves fresh ones.
      oldLooks = prev.oldLooks;
    }

    // merge looks
    final Hashtable values = new Hashtable();

    // Earlier values go in first so this action's values overwrite them, e.g. borderSize 2 then 5
    // merges to 5.
    values.putAll(prev.newValues);
    values.putAll(newValues);

    newValues.clear();
    newValues.putAll(values);

    return true;
  }

  @Override
  protected void doWork(final ActionContext context) throws Exception {
    final DocumentNode[] nodes = getChangedObjects(context);

    // Looks are saved only once, so a redo does not replace the pre-change looks with changed
    // ones; a member state that has no look gets no entry.
    if (oldLooks == null) {
      oldLooks = new Hashtable<String, String>();

      for (int i = 0; i < nodes.length; i++) {
        for (final MouseState state : mouseStates) {
          final Look oldLook = ((VisualMember) nodes[i]).getLook(state);

          if (oldLook != null) {
            final String propName = nodes[i].getID() + " " + state;
            final String propValue = oldLook.getXML();

            oldLooks.put(propName, propValue);
          }
        }
      }
    }

    // Each node is marked dirty once per property, after all its states are set.
    for (final Enumeration keys = newValues.keys(); keys.hasMoreElements();) {
      final String propertyName = (String) keys.nextElement();
      final Object newValue = newValues.get(propertyName);

      for (int i = 0; i < nodes.length; i++) {
        for (final MouseState state : mouseStates) {
          setLookProperty((VisualMember) nodes[i], propertyName, state, newValue);
        }
        ((VisualMember) nodes[i]).setDirty(true);
      }
    }
  }

  /**
   * Prints each member's DEFAULT look to standard output; nothing in this class calls it.
   */
  protected void debug(final ActionContext context) {
    final DocumentNode[] nodes = getChangedObjects(context);

    for (int i = 0; i < nodes.length; i++) {
      final VisualMember member = (VisualMember) nodes[i];
      final Look look = member.getLook(MouseState.DEFAULT);

      System.out.println("look: " + look);
    }
  }

  @Override
  protected void undoWork(final ActionContext context) throws Exception {
    final DocumentNode[] nodes = getChangedObjects(context);

    for (int i = 0; i < nodes.length; i++) {
      for (final MouseState state : mouseStates) {
        final String lookName = nodes[i].getID() + " " + state;
        final String lookValue = oldLooks.get(lookName);

        // A state with no saved look keeps its current look, though the member is still marked
        // dirty.
        if (lookValue != null) {
          final Look newLook = new Look(lookValue);

          ((VisualMember) nodes[i]).setLook(state, newLook);
        }

        ((VisualMember) nodes[i]).setDirty(true);
      }
    }
  }

  private void setLookProperty(final VisualMember m, final String propertyName, final MouseState mouseState,
      Object value) {
    final Look look = m.getLook(mouseState);

    // The VALUE_NO_FILE marker becomes null here, because newValues, a Hashtable, cannot store
    // null.
    if (value.equals(VALUE_NO_FILE)) {
      value = null;
    }

    if (propertyName.equals(KEY_BORDER_COLOR)) {
      final LookBorder border = look.getBorder();

      // Clearing sets the first fill's width to 0 instead of removing it, and does nothing when
      // there are no fills; a colour with no fills adds one fill 10 wide.
      if (value == null) {
        if (border.getFillCount() != 0) {
          border.getFill(0).width = 0;
        }
      } else if (border.getFillCount() == 0) {
        border.addFill((Paint) value, 10.0f);
      } else {
        border.getFill(0).fill = (Paint) value;
      }
    } else if (propertyName.equals(KEY_BORDER_SIZE)) {
      final LookBorder border = look.getBorder();

      if (value == null) {
        if (border.getFillCount() != 0) {
          border.getFill(0).width = 0;
        }
      } else if (border.getFillCount() == 0) {
        border.addFill(Color.black, ((Number) value).floatValue());
      } else {
        border.getFill(0).width = ((Number) value).floatValue();
      }
    } else {
      // Any other property name goes to the look unchanged, null included.
      look.setProperty(propertyName, value);
    }
  }
}
