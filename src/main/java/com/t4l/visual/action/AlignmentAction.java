/*
 * Undoable action that moves each of a set of document nodes by its own offset, with dx[i] and
 * dy[i] applied to the i-th changed object. doWork translates each VisualMember by its offsets and
 * undoWork by their negation; other objects are skipped. Consecutive actions with offset arrays of
 * the same length merge by adding the earlier offsets into this action's arrays, so one undo
 * reverses the combined move.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

public class AlignmentAction extends AsynchronousAction
{
    private final static long serialVersionUID = 1L;
	double dx[], dy[];

public AlignmentAction(InitiatingActionContext context, DocumentNode[] obj, double dx[], double dy[])
    throws LockedException
{
    super(context, obj);
    // The arrays are kept by reference, and concatenateAfter adds into them in place.
    this.dx = dx;
    this.dy = dy;
    
    if (obj.length == 0) 
        throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
}
public String toString()
{
    return "TranslateAction[dx=" + dx + " dy=" + dy + " key=" + getEventKey() + "]";
}

protected boolean concatenateAfter(ActionContext context, Action earlierAction)
{
    AlignmentAction t = (AlignmentAction) earlierAction;
    // E.g. earlier dx {2, 0} merged into this dx {3, 1} gives {5, 1}.
    if (dx.length != t.dx.length || dy.length != t.dy.length)
        return false;

    for (int i = 0; i < dx.length; ++i)
    {
        dx[i] += t.dx[i];
    }

    for (int i = 0; i < dy.length; ++i)
    {
        dy[i] += t.dy[i];
    }

    return true;
}

public void doWork(ActionContext context)
{
    Object[] objects = getChangedObjects(context);
    for (int i = 0; i < objects.length; i++)
    {
        Object object = objects[i];
        if (object instanceof VisualMember)
        {
            VisualMember m = (VisualMember) object;
            m.translate(dx[i], dy[i]);
        }
    }
}

public void undoWork(ActionContext context)
{
    Object[] objects = getChangedObjects(context);
    for (int i = 0; i < objects.length; i++)
    {
        Object object = objects[i];
        if (object instanceof VisualMember)
        {
            VisualMember m = (VisualMember) object;
            m.translate(-dx[i], -dy[i]);
        }
    }
}
}
