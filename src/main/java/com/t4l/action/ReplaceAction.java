/*
 * Replaces nodes in the document tree with new nodes. The new nodes are written to files at
 * construction, published as collaboration resources and read back on every doWork. With equal
 * counts each old node is paired with a new one, matched by ID first and by position otherwise. A
 * single new node replacing several siblings goes where the last of them stood. ID clashes are
 * resolved in the constructor into newObjectIDs, which doWork reapplies after insertion and
 * undoWork uses to find what to remove. originals snapshots the old nodes on the first doWork and
 * is cleared on undo; concatenateAfter may inherit it from an earlier action.
 */
package com.t4l.action;

import com.google.common.collect.Maps;
import com.t4l.TechnicalException;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.io.SerializableFile;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Replaces one element with another. The new element can have the same ID as
 * the old element, or it can be given a new unique ID if its ID is already in
 * use elsewhere in the document.
 * 
 * This action has an optional event key, by which replace actions may be
 * merged with one another.
 */

public class ReplaceAction extends AsynchronousAction {

    private static final long serialVersionUID = 1L;

    private static final String REPLACEMENT_DATA = "REPLACEMENT_DATA";

    /**
     * REPLACE_ONE_TO_ONE is chosen whenever the counts are equal, 1 to 1 included.
     * REPLACE_MANY_WITH_ONE is chosen for a single new node replacing several old ones.
     */
    public static enum Type {
        REPLACE_ONE_TO_ONE, REPLACE_MANY_WITH_ONE
    };

    final Type type;

    /**
     * Transient, so it is not serialized with the action; on the receiving side
     * attachPublishedResources rebuilds it from the published resources. Index i holds
     * newNodes[i].
     */
    transient File[] file; // The serialized new objects.

    /**
     * The ID each new node must carry once inserted, indexed like file.
     */
    long[] newObjectIDs;

    /**
     * Survives serialization, unlike file, so the resource keys can still be rebuilt from it.
     */
    int newObjectCount;

    /**
     * Null until the first doWork and reset to null by undoWork, so each doWork after an undo
     * takes a fresh snapshot.
     */
    ChildData[] originals; // Preserves the old objects and their positions,
                           // used on undo.

    public Type getType() {
        return type;
    }

    public ReplaceAction(InitiatingActionContext context, DocumentNode oldNode, DocumentNode newNode)
            throws LockedException {
        this(context, new DocumentNode[] { oldNode }, newNode);
    }

    /**
     * Replace the specified old nodes with a new node.
     * 
     * All members of oldNodes must have the same parent.
     * 
     * @param context
     *            the context of this action.
     * @param oldNodes
     *            the list of nodes to be replaced. Must all have the same
     *            parent.
     * @param newNode
     *            the new node that will replace the old nodes.
     * @throws LockedException
     */
    public ReplaceAction(InitiatingActionContext context, DocumentNode[] oldNodes, DocumentNode newNode)
            throws LockedException {
        this(context, oldNodes, new DocumentNode[] { newNode }, null);
    }

    public ReplaceAction(InitiatingActionContext context, DocumentNode[] oldNodes, DocumentNode[] newNodes,
            Object eventKey) throws LockedException {
        super(context, oldNodes, eventKey);
        if (oldNodes.length == 0) {
            throw new TechnicalException("Illegal attempt to replace zero nodes.");
        }
        if (newNodes.length == oldNodes.length) {
            type = Type.REPLACE_ONE_TO_ONE;
        } else if (newNodes.length == 1) {
            type = Type.REPLACE_MANY_WITH_ONE;
            // Every old node must share the first node's parent, compared by identity, because
            // doWork removes and reinserts within that single parent.
            DocumentNode parent = oldNodes[0].getParent();
            for (int i = 1; i < oldNodes.length; i++) {
                if (oldNodes[i].getParent() != parent) {
                    throw new TechnicalException("Illegal attempt to replace nodes from multiple parents.");
                }
            }
        } else {
            throw new TechnicalException(
                    "Illegal number of new members: " + newNodes.length + " (number of old members: " + oldNodes.length
                            + ")");
        }
        file = new File[newNodes.length];

        Set<Long> invalidIDs = new HashSet<Long>();
        newObjectIDs = new long[newNodes.length];
        for (int i = 0; i < file.length; i++) {
            // The file is written before any ID change, so it holds the node under its original
            // ID; doWork reapplies newObjectIDs[i] after reading it back.
            file[i] = writeObject(newNodes[i], true);

            DocumentNode existingNode = context.getDocument()
                    .getObjectByID(newNodes[i].getID());
            // A node already using the ID is only a clash if it lies outside the replaced nodes
            // and their subtrees, since those are removed anyway. invalidIDs collects the IDs
            // already taken in this batch so that generated IDs avoid them too.
            if (existingNode != null && !contains(oldNodes, existingNode)) {
                newObjectIDs[i] = DocumentNodeUtils.generateUniqueID(existingNode.getID(), (DomDocument) context.document, invalidIDs);
                if (!newNodes[i].requestID(newObjectIDs[i])) {
                    throw new TechnicalException("an ID was rejected");
                }
            } else {
                newObjectIDs[i] = newNodes[i].getID();
            }
            // Added after any requestID, so it records the ID the node ends up with.
            invalidIDs.add(new Long(newNodes[i].getID()));
        }

        newObjectCount = newNodes.length;
    }

    /**
     * Depth-first search through each node's children, comparing by identity.
     */
    private static boolean contains(DocumentNode[] array, DocumentNode node) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == node) {
                return true;
            } else if (contains(array[i].getChildArray(), node)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, CollaborationResourceGenerator> getPublishedResources() {
        Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();
        for (int i = 0; i < newObjectCount; i++) {
            // One key per new node: REPLACEMENT_DATA0, REPLACEMENT_DATA1, and so on.
            resources.put(REPLACEMENT_DATA + i, new FileCollaborationResource(file[i], false, true));
        }
        return resources;
    }

    public void attachPublishedResources(Map<String, Serializable> resources) throws Exception {
        file = new File[newObjectCount];
        for (int i = 0; i < newObjectCount; i++) {
            // Each value is cast to SerializableFile; a missing key yields null and fails at
            // getFile.
            final SerializableFile resource = (SerializableFile) resources.get(REPLACEMENT_DATA + i);
            file[i] = resource.getFile();
        }
    }

    @Override
    public List<String> getRequiredResources() {
        Vector<String> list = new Vector<String>();
        for (int i = 0; i < newObjectCount; i++) {
            list.add(REPLACEMENT_DATA + i);
        }
        return list;
    }

    /**
     * Two replace actions will combine with one another if they originate in
     * identical events.
     */
    public boolean concatenateAfter(ActionContext context, Action earlierAction) {
        if (!(earlierAction instanceof ReplaceAction)) {
            return false;
        }
        ReplaceAction replaced = (ReplaceAction) earlierAction;

        // An earlier action without an event key is never merged.
        if (replaced.getEventKey() == null || !replaced.getEventKey().equals(this.getEventKey())) {
            return false;
        }

        // Inheriting the earlier snapshot makes undo restore the state from before the earlier
        // action, and doWork skips taking its own snapshot because originals is no longer null.
        this.originals = replaced.originals;

        return true;
    }

    /**
     * Linear search by ID; returns null when nothing matches, as does findNode.
     */
    private static ChildData findData(ChildData[] array, long id) {
        for (ChildData data : array) {

            if (data.childID == id) {
                return data;
            }
        }
        return null;
    }

    private static DocumentNode findNode(DocumentNode[] array, long id) {
        for (DocumentNode node : array) {
            if (node.getID() == id) {
                return node;
            }
        }
        return null;
    }

    protected void doWork(ActionContext context) throws Exception {
        DocumentNode[] oldMembers = getChangedObjects(context);
        DocumentNode[] newMembers = new DocumentNode[file.length];
        for (int i = 0; i < file.length; i++) {
            newMembers[i] = (DocumentNode) readObject(file[i]);
        }

        // Snapshots only when there is none yet, that is on the first run, after an undo, or when
        // no snapshot was inherited through a merge.
        if (originals == null) {
            originals = new ChildData[oldMembers.length];
            for (int i = 0; i < oldMembers.length; i++) {
                if (oldMembers[i] == null) {
                    throw new TechnicalException("There was no object (a=" + i + ")");
                }
                if (oldMembers[i].getParent() == null) {
                    throw new TechnicalException("There was no parent for id " + oldMembers[i].getID() + " ("
                            + oldMembers[i].getClass().getName() + " \"" + oldMembers[i].getName() + "\")");
                }
                originals[i] = new ChildData(oldMembers[i]);
            }
        }

        if (type.equals(Type.REPLACE_ONE_TO_ONE)) {
            for (int i = 0; i < oldMembers.length; i++) {
                // Matching by ID lets a new node that keeps an old ID take that node's slot. For
                // example, old [10, 11] and new [11, 10] pair 10 with 10. The new nodes still
                // carry their file IDs here.
                DocumentNode newMember = findNode(newMembers, oldMembers[i].getID());
                ChildData oldData = findData(originals, oldMembers[i].getID());
                if (newMember == null) {
                    newMember = newMembers[i];
                }
                if (oldData == null) {
                    oldData = originals[i];
                }
                // The position is captured before the removal so the new node is inserted into the
                // slot the old node leaves.
                TreePosition position = TreePosition.forNode(oldMembers[i]);
                oldData.remove(context);
                position.insertNode(newMember, getTreeModel(context), false);
            }
        } else if (type.equals(Type.REPLACE_MANY_WITH_ONE)) {
            DocumentNode parent = oldMembers[0].getParent();
            DocumentNode[] sortedOldMembers = parent.sortChildren(oldMembers);
            DocumentNode highestOldMember = sortedOldMembers[sortedOldMembers.length - 1];
            // Subtracting one for each other old member turns the last member's index into its
            // index after they are removed. For example, children at 2, 3 and 5 give 5 - 2 = 3.
            int highestIndex = parent.getIndex(highestOldMember) - (oldMembers.length - 1);

            // All snapshots are removed before the insertion, so the computed index refers to the
            // parent with every old member gone.
            for (int i = originals.length - 1; i >= 0; i--) {
                originals[i].remove(context);
            }
            TreePosition position = TreePosition.forChildIndex(parent, highestIndex);
            position.insertNode(newMembers, getTreeModel(context), false);
        }

        for (int i = 0; i < newObjectIDs.length; i++) {
            // The IDs are reapplied after insertion because the nodes read from the files carry
            // their original IDs.
            if (!newMembers[i].requestID(newObjectIDs[i])) {
                throw new TechnicalException(
                        "the id " + newObjectIDs[i] + " was not available for " + newMembers[i].getClass().getName()
                                + " (\"" + newMembers[i].getName() + "\")");
            }
        }

        //======================================================================
        // Ensure that the selection makes sense after the action. If not, the
        // new members will be selected instead.
        //======================================================================
        boolean problem = false;
        // If any selected node is null after the replacement, the new members become the
        // selection.
        DocumentNode[] selectionAfterAction = getSelectionAfterAction(context);
        for (int i = 0; i < selectionAfterAction.length; i++) {
            if (selectionAfterAction[i] == null) {
                problem = true;
            }
        }
        if (problem) {
            setSelectionAfterAction(newMembers);
        }
    }

    private DocumentNode[] getObjects(ActionContext context, long[] ids) {
        Vector<DocumentNode> nodes = new Vector<DocumentNode>();
        // IDs with no matching node in the document are skipped, so the result can be shorter than
        // ids.
        for (int i = 0; i < ids.length; i++) {
            DocumentNode node = context.getDocument()
                    .getObjectByID(ids[i]);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes.toArray(new DocumentNode[nodes.size()]);
    }

    protected void undoWork(ActionContext context) throws Exception {
        // Finds the inserted nodes by their final IDs and removes them before the originals go
        // back.
        DocumentNode[] theGroup = getObjects(context, newObjectIDs);
        TreePosition.removeNodeFromParent(getTreeModel(context), theGroup);

        DocumentNode[] newSelection = new DocumentNode[originals.length];
        for (int i = 0; i < originals.length; i++) {
            DocumentNode restored = originals[i].reinsert(context);
            newSelection[i] = restored;
        }
        setSelectionBeforeAction(newSelection);
        // Cleared so the next doWork takes a new snapshot of the nodes it replaces.
        originals = null;
    }
}
