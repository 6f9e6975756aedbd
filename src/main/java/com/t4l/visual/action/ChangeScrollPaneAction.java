package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualScrollPane;

import java.util.Hashtable;

/**
 * Sets the vertical or horizontal scrollbar visibility on the selected scroll panes and restores
 * each pane's previous value on undo.
 */
public class ChangeScrollPaneAction
    extends Action {

  /**
   * Toggle vertical scrollbar flag.
   */
  public static final int TYPE_TOGGLE_VERTICAL_SCROLLBAR = 0;

  /**
   * Toggle horizontal scrollbar flag.
   */
  public static final int TYPE_TOGGLE_HORIZONTAL_SCROLLBAR = 1;

  /**
   * Either TYPE_TOGGLE_VERTICAL_SCROLLBAR or TYPE_TOGGLE_HORIZONTAL_SCROLLBAR; any other value
   * makes doWork and undoWork do nothing.
   */
  final int type;

  boolean newState;

  /**
   * Previous visibility by pane ID, filled on the first doWork only.
   */
  Hashtable originals;

  /**
   * Returns an array of <code>VisualScrollPane</code>s.
   *
   * @param obj
   *          an array of objects to search for instances of <code>VisualScrollPane</code>.
   * @return the <code>VisualScrollPane</code>s found in <code>obj</code>.
   */
  public static VisualScrollPane[] isolateVisualScrollPanes(final Object[] obj) {
    // Two passes: the first counts matches to size the array exactly, the second fills it in the
    // same order.
    int ctr = 0;

    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualScrollPane) {
        ctr++;
      }
    }

    final VisualScrollPane[] s = new VisualScrollPane[ctr];

    ctr = 0;

    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualScrollPane) {
        s[ctr++] = (VisualScrollPane) obj[i];
      }
    }

    return s;
  }

  /**
   * Construct a ChangeScrollPaneAction.
   *
   * @param context
   *          the context in which this action takes place.
   * @param objects
   *          the objects to act on in the action.
   * @param type
   *          the type of scroll pane action to perform.
   * @param newState
   *          the new state for the scroll pane action.
   * @throws LockedException
   *           thrown when the scroll pane to be acted on is locked.
   */
  public ChangeScrollPaneAction(final InitiatingActionContext context, final Object[] objects, final int type,
      final boolean newState) throws LockedException {
    super(context, isolateVisualScrollPanes(objects));

    this.type = type;

    this.newState = newState;

    // The filtered selection may be empty, for example when no scroll panes were selected; that is
    // rejected here.
    if (getChangedObjects(context).length == 0) {
      throw new IllegalArgumentException("There were no scrollpanes in the current selection to modify.");
    }
  }

  @Override
  protected void doWork(final ActionContext context) throws Exception {
    final Object[] obj = getChangedObjects(context);

    // Captured once so redo keeps the values from before the first run.
    if (originals == null) {
      originals = new Hashtable();

      for (int i = 0; i < obj.length; i++) {
        final VisualScrollPane scrollPane = (VisualScrollPane) obj[i];

        if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
          originals.put(new Long(scrollPane.getID()), new Boolean(scrollPane.isVerticalScrollBarVisible()));
        } else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
          originals.put(new Long(scrollPane.getID()), new Boolean(scrollPane.isHorizontalScrollBarVisible()));
        }
      }
    }

    for (int i = 0; i < obj.length; i++) {
      final VisualScrollPane scrollPane = (VisualScrollPane) obj[i];

      if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
        scrollPane.setVerticalScrollBarVisible(newState);
      } else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
        scrollPane.setHorizontalScrollBarVisible(newState);
      }
    }
  }

  /**
   * Undo work
   *
   * @param context
   *          the context in which this undo executes.
   */
  @Override
  protected void undoWork(final ActionContext context) throws Exception {
    final Object[] obj = getChangedObjects(context);

    for (int i = 0; i < obj.length; i++) {
      final VisualScrollPane scrollPane = (VisualScrollPane) obj[i];
      // This unboxes the Boolean, so undo before doWork, with originals still null, fails here.
      final Boolean visible = (Boolean) originals.get(new Long(scrollPane.getID()));

      if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
        scrollPane.setVerticalScrollBarVisible(visible);
      } else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
        scrollPane.setHorizontalScrollBarVisible(visible);
      }
    }
  }

  @Override
  protected boolean concatenateAfter(final ActionContext context, final Action earlierAction) {
    return false;
  }
}
