/*
 * Builds a group from the selected visual members as an undoable action. The constructor keeps
 * only VisualMembers and reserves an id. doWork records each member in a ChildData, removes them,
 * wraps them in a new VisualGroup (or, for a button made from one group, clones that group), and
 * inserts the result into the canvas at the topmost member's stack position. undoWork removes the
 * group through the tree model and reinserts the recorded members, so it needs the originals array
 * from the preceding doWork.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;

/** Creates a new group from the selection.
 * 
 * <p>If GroupAction's <b>asButton parameter is true</b>:
 *  <ul>
 * <li> VisualScrollPanes have their scrollbars made invisible.
 * <li> The designated group is marked as a button-type group. 
 * If the selection is a single VisualGroup, that group is cloned
 * instead of wrapped in a new group.
 * </ul>
 */
public class GroupAction extends AsynchronousAction {
    private static final long serialVersionUID = 1L;

    /**
     * Works in two passes, counting and then copying in order into an array of the exact size;
     * nulls and other types are dropped.
     */
    public static VisualMember[] isolateVisualMembers(Object[] obj) {
        int ctr = 0;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualMember)
                ctr++;
        }
        VisualMember[] m = new VisualMember[ctr];
        ctr = 0;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualMember)
                m[ctr++] = (VisualMember) obj[a];
        }
        return m;
    }

    boolean asButton = false;

    public GroupAction(InitiatingActionContext context)
            throws LockedException {
        this(context, context.getSelectionModel().getSelection(), false);
    }

    public GroupAction(InitiatingActionContext context,
            Object[] obj) throws LockedException {
        this(context, obj, false);
    }

    public GroupAction(InitiatingActionContext context,
            Object[] obj, boolean asButton) throws LockedException {
        super(context, isolateVisualMembers(obj));
        // Reads back the filtered members the superclass now holds, so the empty check sees the
        // same members doWork will get.
        obj = getChangedObjects(context); 
        if (obj.length == 0)
            throw new IllegalArgumentException(
                    "There are no VisualMembers in the current selection.");

        this.asButton = asButton;
        // reserve the id of the group to be added
        newGuyID = DocumentNodeUtils.generateUniqueID(-1,
                (DomDocument) context.getDocument(),null);
    }

    protected boolean concatenateAfter(ActionContext context,
            Action earlierAction) {
        return false;
    }
    /**
     * Group id; reserved by the constructor and updated by each doWork.
     */
    long newGuyID = -1;
    ChildData[] originals;

    protected void doWork(ActionContext context) throws Exception {
        DocumentNode[] obj = getChangedObjects(context); 

        originals = new ChildData[obj.length];
        for (int a = 0; a < obj.length; a++){ 
            // record this stuff for undo/redo
            originals[a] = new ChildData(obj[a]);
        }
        VisualCanvas vc = ((VisualMember) obj[0]).getCanvas();
        obj = obj[0].getParent().sortChildren(obj);
        // The index of the last sorted member in the canvas minus the number of other members:
        // members at 3 and 6 give 6 - 1 = 5, the slot the member at 6 leaves once both are
        // removed. Sorting uses the first member's parent, but the index and the insert use the
        // canvas, so the members are counted as children of the canvas.
        int highestIndex = vc.getIndex(obj[obj.length - 1]) - (obj.length - 1);

        // remove children
        for (int a = originals.length - 1; a >= 0; a--)
            originals[a].remove(context);

        AbstractVisualGroup newGroup = null;

        if (asButton && obj.length == 1 && obj[0] instanceof VisualGroup) {
            // a single group becomes a button by cloning it
            newGroup = (VisualGroup) ((VisualGroup) obj[0])
                    .cloneNode();
        } else {
            // Any other selection, including a button request with several members, is wrapped in
            // a new group built from the sorted members.
            newGroup = VisualGroup.createGroup(obj);
        }

        // The reserved id is passed back through generateUniqueID and the result is kept, so a
        // redo starts from the id this run used.
        newGuyID = DocumentNodeUtils.generateUniqueID(newGuyID, newGroup.getDocument(),null);
        newGroup.requestID(newGuyID);

        if (newGroup instanceof VisualGroup) {
            VisualGroup vg = (VisualGroup) newGroup;
            // Clip art is cleared on every new group and set again only for buttons.
            vg.setClipArt(false);
            if (asButton) {
                disableScrollBars(vg);
                vg.setClipArt(true);
                vg.setValue("button", Boolean.TRUE);
                vg.recalculateOutline();
            }
        }
        TreePosition p = TreePosition.forChildIndex(vc,
                highestIndex);
        p.insertNode(newGroup, getTreeModel(context), false);
        setSelectionAfterAction(new DocumentNode[] { newGroup });
    }

    /**
     * Recurses only into nested VisualGroups and hides both scroll bars on every VisualScrollPane
     * found there; other child types are skipped.
     */
    private void disableScrollBars(VisualGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof VisualScrollPane) {
                ((VisualScrollPane) g.getChildAt(i))
                        .setVerticalScrollBarVisible(false);
                ((VisualScrollPane) g.getChildAt(i))
                        .setHorizontalScrollBarVisible(false);
            } else if (g.getChildAt(i) instanceof VisualGroup) {
                disableScrollBars((VisualGroup) g.getChildAt(i));
            }
        }
    }

    protected void undoWork(ActionContext context) throws Exception {
        // The selection after the action is the group that doWork inserted.
        TreePosition.removeNodeFromParent(getTreeModel(context),
                getSelectionAfterAction(context));

        DocumentNode[] newSelection = new DocumentNode[originals.length];
        for (int a = 0; a < originals.length; a++) {
            DocumentNode c = originals[a].reinsert(context);
            newSelection[a] = c;
        }
        setSelectionBeforeAction(newSelection);
        originals = null;
    }
}
