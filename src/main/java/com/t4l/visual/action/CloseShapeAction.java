package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

public class CloseShapeAction
    extends Action {
  /**
   * The closed value applied to each single-path shape.
   */
  boolean closedState;
  /**
   * Per-index previous closed flags, matching the order of getChangedObjects; entries for skipped
   * objects stay false.
   */
  boolean[] prevStates;

  /**
   * Construct a <code>CloseShapeAction</code>.
   *
   * @param context
   *          the context in which the action is performed.
   * @param closedState
   *          a boolean closed state of the shape.
   * @throws LockedException
   *           thrown when one or more of the shapes to change are locked.
   */
  public CloseShapeAction(final InitiatingActionContext context, final boolean closedState) throws LockedException {
    this(context, context.getSelectionModel().getSelection(), closedState);
  }

  /**
   * Construct a <code>CloseShapeAction</code>.
   *
   * @param context
   *          the context in which the action is performed.
   * @param shape
   *          the shape that is the object of the action.
   * @param closedState
   *          a boolean closed state of the shape.
   * @throws LockedException
   *           thrown when one or more of the shapes to change are locked.
   */
  public CloseShapeAction(final InitiatingActionContext context, final VisualShape shape, final boolean closedState)
      throws LockedException {
    this(context, new DocumentNode[] { shape }, closedState);
  }

  /**
   * Construct a <code>CloseShapeAction</code>.
   *
   * @param context
   *          the context in which the action is performed.
   * @param obj
   *          an array of <code>DocumentNode</code>s that are the object of the action.
   * @param closed
   *          a boolean closed state of the shape.
   * @throws LockedException
   *           thrown when one or more of the shapes to change are locked.
   */
  protected CloseShapeAction(final InitiatingActionContext context, final DocumentNode[] obj, final boolean closed)
      throws LockedException {
    super(context, obj);

    this.closedState = closed;
  }

  @Override
  public boolean concatenateAfter(final ActionContext context, final Action earlierAction) {
    return false;
  }

  @Override
  public void doWork(final ActionContext context) {
    final Object[] obj = getChangedObjects(context);

    // Captured only on the first run, so redo does not record the already-changed state.
    if (prevStates == null) {
      prevStates = new boolean[obj.length];
      for (int i = 0; i < obj.length; i++) {
        // Only shapes with exactly one path are changed; others are skipped both here and on undo.
        if (obj[i] instanceof VisualShape && ((VisualShape) obj[i]).getPathCount() == 1) {
          prevStates[i] = ((VisualShape) obj[i]).isPathClosed(0);
        }
      }
    }

    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualShape && ((VisualShape) obj[i]).getPathCount() == 1) {
        ((VisualShape) obj[i]).setPathClosed(0, closedState);
      }
    }
  }

  @Override
  public void undoWork(final ActionContext context) {
    if (prevStates == null) {
      throw new NullPointerException("Illegal call to undo before do was called.");
    }

    final Object[] obj = getChangedObjects(context);

    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualShape && ((VisualShape) obj[i]).getPathCount() == 1) {
        ((VisualShape) obj[i]).setPathClosed(0, prevStates[i]);
      }
    }
  }
}
