/*
 * Removes document nodes as an undoable asynchronous action. The constructor keeps only unlocked
 * visual components, audio entries and canvas groups, drops nodes whose ancestor is also listed,
 * and then takes a ChildData snapshot of each node the base reports as changed. doWork removes the
 * snapshots in reverse order, and undoWork reinserts them in forward order, replacing each
 * snapshot with a fresh one for the node now in the tree. Locks cover the removed nodes'
 * descendants and the children of their parents.
 */
package com.t4l.action;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.audio.AudioEntry;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.util.Collection;
import java.util.Vector;

public class RemoveAction extends AsynchronousAction {

    private static final long serialVersionUID = 1L;

    /**
     * One snapshot per changed node, indexed like getChangedObjects(context) at construction time.
     */
    ChildData[] data;

    boolean cutAction;

    public RemoveAction(InitiatingActionContext context, DocumentNode[] children) throws LockedException {
        this(context, children, false);
    }

    @Override
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
        final DocumentNode[] changed = getChangedObjects(context, false);
        // Iterables.concat is lazy, so Lists.newArrayList copies it into a concrete list.
        return Lists.newArrayList(Iterables.concat(DocumentNodeLock.lockDescendants(changed),
                DocumentNodeLock.lockChildren(DocumentNodeUtils.getParents(changed))));
    }

    /**
     * Makes two passes with identical conditions: the first counts so the array is sized exactly,
     * and the second fills it in input order. For example, [unlocked component, locked component,
     * audio entry] gives a count of 2 and the array [component, audio entry]. Node types other
     * than these three are always dropped.
     */
    public static DocumentNode[] isolateUnlockedObjects(DocumentNode[] nodes) {
        int ctr = 0;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof VisualComponent) {
                if (!((VisualComponent) nodes[i]).isLocked()) {
                    ctr++;
                }
            } else if (nodes[i] instanceof AudioEntry || nodes[i] instanceof VisualCanvasGroup) {
                ctr++;
            }
        }
        DocumentNode[] unlocked = new DocumentNode[ctr];
        ctr = 0;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof VisualComponent) {
                if (!((VisualComponent) nodes[i]).isLocked()) {
                    unlocked[ctr++] = nodes[i];
                }
            } else if (nodes[i] instanceof AudioEntry || nodes[i] instanceof VisualCanvasGroup) {
                unlocked[ctr++] = nodes[i];
            }
        }
        return unlocked;
    }

    public static DocumentNode[] resolveParents(DocumentNode[] nodes) {
        DocumentNode[] list = isolateUnlockedObjects(nodes);

        // With zero or one node, no node can have an ancestor in the list.
        if (list.length <= 1) {
            return list;
        }
        Vector v = new Vector();
        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof DocumentNode) {
                if (!isParentInList(list[i], list)) {
                    v.add(list[i]);
                }
            } else {
                v.add(list[i]);
            }
        }
        return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
    }

    /**
     * Walks up the ancestor chain recursively and returns true at the first ancestor that equals a
     * list member. For example, [group G, shape S inside G] drops S and keeps G, so the group's
     * removal already covers S.
     */
    private static boolean isParentInList(DocumentNode child, Object[] list) {
        DocumentNode parent = child.getParent();
        if (parent == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(parent)) {
                return true;
            }
        }
        return isParentInList(parent, list);
    }

    public RemoveAction(InitiatingActionContext context, DocumentNode[] children, boolean cutAction)
            throws LockedException {
        super(context, resolveParents(children), isolateUnlockedObjects(children), null);
        // Reloads the nodes from the base class so that the snapshots match exactly what the
        // action reports as changed.
        children = getChangedObjects(context);

        data = new ChildData[children.length];
        this.cutAction = cutAction;

        for (int i = 0; i < children.length; i++) {
            // getLastIndex compares by identity. For [A, B, A], index 0 finds A last at 2, so the
            // exception is thrown.
            if (i != getLastIndex(children, children[i])) {
                throw new IllegalArgumentException("At least one object was listed more than once.");
            }
            data[i] = new ChildData(children[i]);
        }
        // Checked after the loop; with no nodes the loop does nothing, so this is the only error
        // raised.
        if (children.length == 0) {
            throw new IllegalArgumentException(Strings.Get("RemoveAction.NoObjectsError"));
        }

    }

    /**
     * Searches from the end using ==, not equals, and returns -1 when the target is absent.
     */
    public static int getLastIndex(Object[] array, Object target) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        return false;
    }

    public void doWork(ActionContext context) {
        // Removes in the reverse of the order undoWork reinserts in.
        for (int i = data.length - 1; i >= 0; i--) {
            data[i].remove(context);
        }

        //======================================================================
        // Ensure that the selection makes sense after the action. If not, the
        // selection will be set to empty.
        //======================================================================
        boolean selcheck = true;
        // Any null entry in the stored after-selection clears the whole selection instead of just
        // dropping the null.
        Object[] selection = getSelectionAfterAction(context);
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] == null) {
                selcheck = false;
            }
        }
        if (!selcheck) {
            this.setSelectionAfterAction(new DocumentNode[0]);
        }
    }

    public void undoWork(ActionContext context) {
        Object[] reinserted = new Object[data.length];
        for (int i = 0; i < data.length; i++) {
            DocumentNode node = data[i].reinsert(context);
            // Replaces the snapshot with one of the reinserted node, so a later redo removes the
            // node that is now in the tree.
            data[i] = new ChildData(node);

            reinserted[i] = node;
        }
        setSelectionBeforeAction(getPath(reinserted));
    }
}
