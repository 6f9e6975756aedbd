package com.t4l.collaboration.locking;

import com.google.common.base.Objects;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A lock on a node of a document, named by the node's ID. A node's properties (all of them, or one
 * named property) and its list of children are locked separately.
 */
public abstract class DocumentNodeLock extends Lock
{
    private static final long serialVersionUID = 1L;

    /**
     * Only the node's ID is kept, so locks built from two node objects with the same ID are equal
     * and conflict.
     */
    private final long id;

    protected DocumentNodeLock(DocumentNode node)
    {
        this.id = node.getID();
    }

    /** The ID of the locked node. */
    public long getID()
    {
        return id;
    }

    /**
     * Locks the properties of a node: one named property, or all of them when the property is
     * null. Two such locks on one node conflict unless they name different properties.
     */
    public static class LockProperties extends DocumentNodeLock
    {
        private static final long serialVersionUID = 1L;

        private final String property;

        public LockProperties(DocumentNode node)
        {
            this(null, node);
        }

        public LockProperties(String property, DocumentNode node)
        {
            super(node);
            this.property = property;
        }

        public String getProperty()
        {
            return property;
        }

        @Override
        public boolean conflicts(Lock other)
        {
            // A properties lock never conflicts with a children lock, even on the same node.
            if (!(other instanceof LockProperties))
                return false;
            LockProperties o = (LockProperties) other;
            if (o.getID() != getID())
                return false;
            // A null property conflicts with any properties lock on the same node, including
            // another null one. For example, "title" and "color" do not conflict, but "title" and
            // null do.
            return property == null || o.property == null || property.equals(o.property);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof LockProperties))
                return false;
            LockProperties o = (LockProperties) obj;
            // Equality is stricter than conflict: a null lock and a named lock on one node
            // conflict but are not equal.
            return o.getID() == getID() && Objects.equal(property, o.property);
        }

        @Override
        public int hashCode()
        {
            // The "properties" tag keeps this hash apart from that of a LockChildren on the same
            // ID.
            return Objects.hashCode(getID(), property, "properties");
        }

        @Override
        public String toString()
        {
            return "LockProperties[" + getID() + (property == null ? "" : " " + property) + "]";
        }
    }

    /**
     * Locks the list of children of a node: adding, removing and reordering them.
     */
    public static class LockChildren extends DocumentNodeLock
    {
        private static final long serialVersionUID = 1L;

        public LockChildren(DocumentNode node)
        {
            super(node);
        }

        @Override
        public boolean conflicts(Lock other)
        {
            return other instanceof LockChildren && ((LockChildren) other).getID() == getID();
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof LockChildren && ((LockChildren) obj).getID() == getID();
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(getID(), "children");
        }

        @Override
        public String toString()
        {
            return "LockChildren[" + getID() + "]";
        }
    }

    /** Locks all the properties of each node; null nodes are skipped. */
    public static List<LockProperties> lockProperties(DocumentNode... nodes)
    {
        return lockProperties(null, nodes);
    }

    public static List<LockProperties> lockProperties(Collection<? extends DocumentNode> nodes)
    {
        return lockProperties(null, nodes);
    }

    /** Locks one property of each node; null nodes are skipped. */
    public static List<LockProperties> lockProperties(String property, DocumentNode... nodes)
    {
        // A null array gives an empty list; the list order follows the arguments and repeats are
        // kept.
        return lockProperties(property, nodes == null ? null : Arrays.asList(nodes));
    }

    public static List<LockProperties> lockProperties(String property, Collection<? extends DocumentNode> nodes)
    {
        List<LockProperties> locks = new ArrayList<LockProperties>();
        if (nodes == null)
            return locks;
        // Duplicate nodes give duplicate locks; nothing is merged.
        for (DocumentNode node : nodes)
        {
            if (node != null)
                locks.add(new LockProperties(property, node));
        }
        return locks;
    }

    /** Locks the children of each node; null nodes are skipped. */
    public static List<LockChildren> lockChildren(DocumentNode... nodes)
    {
        return lockChildren(nodes == null ? null : Arrays.asList(nodes));
    }

    public static List<LockChildren> lockChildren(Collection<? extends DocumentNode> nodes)
    {
        List<LockChildren> locks = new ArrayList<LockChildren>();
        if (nodes == null)
            return locks;
        for (DocumentNode node : nodes)
        {
            if (node != null)
                locks.add(new LockChildren(node));
        }
        return locks;
    }

    /**
     * Locks each node with everything below it: the properties and the children of the node and
     * of all its descendants.
     */
    public static List<DocumentNodeLock> lockDescendants(DocumentNode... nodes)
    {
        return lockDescendants(nodes == null ? null : Arrays.asList(nodes));
    }

    public static List<DocumentNodeLock> lockDescendants(Collection<? extends DocumentNode> nodes)
    {
        List<DocumentNodeLock> locks = new ArrayList<DocumentNodeLock>();
        if (nodes == null)
            return locks;
        for (DocumentNode node : nodes)
        {
            addDescendantLocks(node, locks);
        }
        return locks;
    }

    /**
     * Pre-order: each node adds its properties lock, then its children lock, then recurses. A node
     * with two leaf children gives six locks. The recursion goes as deep as the tree.
     */
    private static void addDescendantLocks(DocumentNode node, List<DocumentNodeLock> locks)
    {
        if (node == null)
            return;
        // The null property here locks every property of the node.
        locks.add(new LockProperties(node));
        locks.add(new LockChildren(node));
        for (int i = 0; i < node.getChildCount(); i++)
        {
            addDescendantLocks(node.getChildAt(i), locks);
        }
    }
}
