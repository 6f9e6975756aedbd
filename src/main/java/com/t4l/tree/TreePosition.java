package com.t4l.tree;

import com.t4l.error.ErrorManager;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

/**
 * A bookmark for a position in a tree of DocumentNodes.
 * The position is set in terms of a parent and a sibling, rather than a parent and
 * an index: the bookmarked position is directly after 'sibling' among the children of 'parent'.
 * A value of null for 'sibling' means the bookmarked position is the first child of 'parent'.
 */
public class TreePosition
{
    public static boolean reportedArrayIndexException = false;

    public DocumentNode sibling;
    public DocumentNode parent;

    /**
     * Creates a TreePosition after the last child of node.
     * @precondition node != null
     */
    public static TreePosition forNewChild(DocumentNode node)
    {
        TreePosition position = new TreePosition();
        position.parent = node;
        // Appending means placing the position after the current last child. For example, with 4
        // children the sibling is child 3. An empty node uses the first slot (null).
        if (getChildCount(position.parent) > 0)
            position.sibling = position.parent.getChildAt(getChildCount(position.parent)-1);
        else
            position.sibling = null;
        return position;
    }

    private static int getChildCount(DocumentNode node) {
        if (node instanceof DocumentNode) {
            return node.getChildCount();
        } else
            return node.getChildCount();
    }

    public static TreePosition forChildIndex(DocumentNode parent, int index)
    {
        TreePosition position = new TreePosition();
        position.parent = parent;
        // Index 0 is expressed as a null sibling. Any other index n is stored as "after child
        // n-1": for example, index 3 gives sibling = child 2. index must not exceed the child
        // count.
        if (index == 0)
            position.sibling = null;
        else
            position.sibling = parent.getChildAt(index-1);
        return position;
    }

    /**
     * Finds the common parent of a list of nodes.  These nodes must be in the same tree.
     */
    public static DocumentNode findCommonParent(DocumentNode[] nodes)
    {
        // The array must hold at least one node. A single node is returned as its own common
        // parent.
        DocumentNode common = nodes[0];
        for (int f=1; f<nodes.length; f++)
        {
            common = findCommonParent(common, nodes[f]);
        }
        return common;
    }

    /**
     * Finds the common parent of two nodes.  These nodes must be in the same tree.
     * @throws IllegalArgumentException If the nodes do not appear to come from the same tree.
     */
    public static DocumentNode findCommonParent(DocumentNode a, DocumentNode b)
    {
        // Both paths start at the root, so index i is the same depth in each. Scanning from the
        // deepest depth they share finds the lowest shared ancestor. For example, with a =
        // root/x/y and b = root/x/z/w, minPathCount is 3; index 2 gives y against z, which differ,
        // and index 1 gives x, which is returned.
        TreePath path1 = getPath(a);
        TreePath path2 = getPath(b);
        int minPathCount = Math.min(path1.getPathCount(), path2.getPathCount());
        // Look for the deepest common ancestor of a and b:
        for (int i= minPathCount-1; i>=0; i--) {
            // Identity is used rather than equals(), so two distinct but equal nodes never count
            // as the same ancestor.
            if (path1.getPathComponent(i) == path2.getPathComponent(i)) {
                return (DocumentNode)path1.getPathComponent(i);
            }
        }
        // Reached only when even the roots differ, meaning the two nodes lie in separate trees.
        throw new IllegalArgumentException(
            "The nodes provided did not appear to come from the same tree.");
    }

    /** Creates a new TreePosition directly after the previous sibling of node. */
    public static TreePosition forPreviousSibling(DocumentNode node)
    {
        TreePosition position = new TreePosition();
        position.parent = node.getParent();
        // node must have a parent. The position is the one directly before node, so inserting
        // there puts new nodes ahead of it.
        int i = position.parent.getIndex(node);
        if (i == 0)
            position.sibling = null;
        else
            position.sibling = position.parent.getChildAt(i-1);
        return position;
    }

    /** Creates a new TreePosition at the current place of node within its parent. */
    public static TreePosition forNode(DocumentNode node)
    {
        TreePosition position = new TreePosition();
        position.parent = node.getParent();
        // A root node has no parent, so the position is returned with both fields null.
        if ( position.parent != null )
        {
			// Every child is scanned, so the last match decides the sibling. If node is not among
			// the children, sibling keeps its default of null, which reads as the first position.
			for (int i = 0; i < getChildCount(position.parent); i++)
			{
				if (position.parent.getChildAt(i) == node && i > 0)
					position.sibling = position.parent.getChildAt(i - 1);
				else if (position.parent.getChildAt(i) == node && i == 0)
					position.sibling = null;
			}
		}
        return position;
    }

    /**
     *  Sometimes we already have the sibling and want a TreePosition
     *  representing the place directly after it in the tree.
     */
    public static TreePosition forSibling(DocumentNode node)
    {
        TreePosition position = new TreePosition();
        position.parent = node.getParent();
        // The node itself becomes the sibling, so the position is directly after it under its own
        // parent.
        position.sibling = node;
        return position;
    }

    /**
     * Public-access clone returning a copy of this position.
     */
    public final Object clone()
    {
        // The result shares the parent and sibling nodes with this position.
        return new TreePosition(this);
    }

    /**
     * Copy a TreePosition.  The new bookmark refers to the same parent and sibling.
     */
    public TreePosition(TreePosition position)
    {
        // Only the references are copied, so both positions refer to the same node objects.
        setPosition(position.sibling, position.parent);
    }

    public TreePosition() {}

    /**
     * Sets the position from TreeNode views of DocumentNodes.
     * @throws IllegalArgumentException If a non-null argument is not a DocumentNode.TreeNodeView.
     */
    public void setTreeNodePosition(TreeNode sibling, TreeNode parent)
    {
        DocumentNode first = null;
        DocumentNode second = null;
        // Null arguments are accepted and stored as null; a null sibling means the first slot.
        if (sibling == null) {
            first = null;
        } else {
            if ( sibling instanceof DocumentNode.TreeNodeView )
                first = ((DocumentNode.TreeNodeView)sibling).getDocumentNode();
            else
                throw new IllegalArgumentException("Cannot call TreePosition.setPosition() on generic TreeNode arguments.");
        }
        if ( parent == null )
            second = null;
        else
            if ( parent instanceof DocumentNode.TreeNodeView )
                second = ((DocumentNode.TreeNodeView)parent).getDocumentNode();
            else
                throw new IllegalArgumentException("Cannot call TreePosition.setPosition() on generic TreeNode arguments.");
        setPosition(first, second);
    }

    public void setPosition(DocumentNode sibling, DocumentNode parent)
    {
        this.sibling = sibling;
        this.parent = parent;
    }

    public String toString()
    {
        return "[parent=\"" + parent + "\", sibling=\"" + sibling + "\"]";
    }

    /** A shared global lock object for insertions. */
    public static Object insertionLock = new Object();

    /**
     * Insert a node at this position and return the position actually inserted into.
     * The insertion runs on the event dispatch thread.
     */
    public TreePosition insertNode(DocumentNode child, DefaultTreeModel model,
        boolean adjustToFit)
    {
        DocumentNode[] childs = {child};
        return insertNode(childs, model, adjustToFit);
    }

    /**
     * Insert a set of new nodes into the tree at this position and return the position
     * actually inserted into.  The insertion runs on the event dispatch thread; if it throws
     * there, it is run on the current thread instead.
     */
    public TreePosition insertNode(DocumentNode[] child, DefaultTreeModel model,
        boolean adjustToFit)
    {
        NodeInserter inserter = new NodeInserter(model, child, this, adjustToFit);
        // invokeAndWait cannot be called from the event dispatch thread itself, so in that case
        // the inserter runs directly.
        if ( SwingUtilities.isEventDispatchThread() )
        {
            inserter.run();
            return inserter.finalPosition;
        }
        else
        {
            try {
                // This blocks until the inserter has finished, so finalPosition is set by the time
                // it is read below.
                SwingUtilities.invokeAndWait(inserter);
            } catch ( InterruptedException e ) {
                // The inserter stays queued and still runs on the event dispatch thread.
                ErrorManager.println(e);
                Thread.currentThread().interrupt();
            } catch ( Exception e ) {
                // If the inserter throws, the insertion is retried on
                // the calling thread. Model listeners may then be notified off the event dispatch
                // thread.
                ErrorManager.println(e);
                inserter.run();
            }
        }
        return inserter.finalPosition;
    }

    /**
     * Remove all of the specified nodes from their parents.
     * The removal runs on the event dispatch thread; if it throws there, it is run
     * on the current thread instead.
     */
    public static void removeNodeFromParent(DefaultTreeModel model, DocumentNode[] node)
    {
        Runnable remover = new NodeRemover(model, node);
        // The same thread rule as insertNode applies: run directly on the event dispatch thread,
        // otherwise wait for it there.
        if ( SwingUtilities.isEventDispatchThread() )
        {
            remover.run();
        }
        else
        {
            try {
                SwingUtilities.invokeAndWait(remover);
            } catch ( InterruptedException e ) {
                // The remover stays queued and still runs on the event dispatch thread.
                ErrorManager.println(e);
                Thread.currentThread().interrupt();
            } catch ( Exception e ) {
                ErrorManager.println(e);
                // The fallback removal runs on the current thread after the error is logged.
                remover.run();
            }
        }
    }

    /**
     * Can all of the children be children of parent?
     * @param parent A parent node to check
     * @param children The children we want to test
     * @param giveBenefitOfDoubt Currently ignored.
     * @return True if every child can be a child of the specified parent
     * @precondition: parent!=null, children!=null
     */
    public static boolean canAcceptChild(DocumentNode parent, DocumentNode[] children, boolean giveBenefitOfDoubt)
    {
        // This stops at the first child the parent rejects. An empty array is accepted.
        for (int i=0; i<children.length; i++) {
            if (!  canAcceptChild(parent, children[i], giveBenefitOfDoubt))
                return false;
        }
        return true;
    }

    /** Delegates to parent.canAcceptChild(child); giveBenefitOfDoubt is ignored. */
    public static boolean canAcceptChild(DocumentNode parent, DocumentNode child, boolean giveBenefitOfDoubt)
    {
        return parent.canAcceptChild(child);
    }

    /**
     * Describes a node and all its descendants, one per line, indented by depth.
     */
    public static String describeTreeNode(DocumentNode p, String pathPrefix)
    {
        if (p == null) return "< null node >";
        // Each recursion level adds one tab to the prefix, so indentation shows depth. The root
        // itself is already indented by one tab.
        String returnValue = pathPrefix + "\t" + p;
        if ( p instanceof DocumentNode )
            returnValue = returnValue + " id = " + p.getID();
        returnValue = returnValue + " (" + p.getClass().getName() + ")";
        if ( p instanceof DocumentNode )
        {
            returnValue = returnValue + " uniqueID = " + p.getUniqueID();
            if ( p.isSelected() )
                returnValue+=" [selected]";
        }
        returnValue = returnValue + "\n";
        for (int item=0; item<getChildCount(p); item++)
        {
            returnValue = returnValue
                + describeTreeNode(p.getChildAt(item), pathPrefix + "\t");
        }
        return returnValue;
    }

    /** Describes a node and its direct children. */
    public static String describeTreeNode(DocumentNode p)
    {
        // Only the direct children are listed, numbered from 1. Leaves are marked "+-" and nodes
        // with children ">-".
        String returnValue = "\t" + p + "\n";
        for (int item=0; item<getChildCount(p); item++)
        {
            DocumentNode element = p.getChildAt(item);
            String elementID = "";
            if ( element instanceof DocumentNode )
                elementID = " id = " + element.getID();
            if (element.isLeaf())
                returnValue = returnValue + (item+1) + "\t +- " + element + elementID + "\n";
            else
                returnValue = returnValue + (item+1) + "\t >- " + element + elementID + "\n";
        }
        return returnValue;
    }

    public static void println(Object document)
    {
        println(document, System.out);
    }

    public static void println(Object document, PrintStream out)
    {
        // A Document is described through its root node.
        if ( document instanceof Document )
            document = ((Document)document).getRoot();
        if ( document instanceof DocumentNode )
            out.println(describeTreeNode((DocumentNode)document, ""));
        else if ( document == null )
            out.println("A null pointer was provided, so this method cannot describe it.");
        else
            out.println("The object of type \"" + document.getClass().getName() + "\" is not " +
                "a DocumentNode, so this method cannot describe it.");

    }

    /** Is child a descendant of parent? */
    public static boolean parentContains(DocumentNode parent, DocumentNode child)
    {
        DocumentNode element;
        // This is a depth-first search of all descendants, not just the direct children. A node is
        // not counted as containing itself.
        for (int f=0; f<getChildCount(parent); f++)
        {
            element = parent.getChildAt(f);
            if (element==child)
                return true;
            else if (element==parent)
            {
                System.err.println("TreePosition: parent.getChildAt(" + f + ")==parent.");
                println(parent);
                Thread.dumpStack();
                return false;
            }
            else
            {
                if (parentContains(element, child))
                    return true;
            }
        }
        return false;
    }

    /**
     * Modify this position to point to the next sibling
     * @precondition sibling==null or parent.getIndex(sibling) >= 0
     */
    public void increment()
    {
        if (sibling==null)
        {
            // A null sibling means the first slot, so the next position comes after child 0.
            sibling = parent.getChildAt(0);
        }
        else
            sibling = parent.getChildAt(parent.getIndex(sibling)+1);
    }

    /**
     * Modifies this position so that 'parent' points to the child following 'sibling'
     * (or the first child if 'sibling' is null), and 'sibling' is null.
     */
    public void incrementInto()
    {
        // A null sibling means the first slot, so the first child is descended into.
        if (sibling==null)
        {
            parent = parent.getChildAt(0);
        }
        else
            parent = parent.getChildAt(parent.getIndex(sibling)+1);
        // The new position is the first slot inside the node that was entered.
        sibling = null;
    }

    /**
     * Moves this position back by one: to the previous sibling, or, if 'sibling' is null,
     * up to the level of the parent.
     */
    public void moveUp()
    {
        if (sibling == null)
        {
            // Let parent point to parent's parent:
            DocumentNode tempParent = parent;
            // When sibling is null the position moves out of parent. The new position is directly
            // before the old parent at the grandparent's level. For example, if the old parent is
            // the grandparent's child 2, sibling becomes child 1; if it is child 0, sibling
            // becomes null.
            parent = tempParent.getParent();
            int i = parent.getIndex(tempParent);
            if (i > 0)
                sibling = parent.getChildAt(i-1);
            else
                sibling = null;
        }
        else
        {
            // The position now follows the child before the current sibling. If the current
            // sibling is the first child, the position becomes the first slot (null).
            int i = parent.getIndex(sibling);
            if (i > 0)
                sibling = parent.getChildAt(i-1);
            else
                sibling = null;
        }
    }

    /**
     * Returns the path from end down to start, or null if start is null or end is not
     * an ancestor of start.
     */
    public static TreePath getPath(DocumentNode start, DocumentNode end)
    {
        // A null start gives null here, unlike getPath(start), which returns an empty path.
        if (start==null) return null;

        if ( start == end )
        {
            DocumentNode [] returnArray = {end};
            return new TreePath(returnArray);
        }

        int size = 1;
        DocumentNode pathItem = start;
        // This first pass only counts the nodes from start up to end (or up to the root), so the
        // array can be sized exactly.
        while ( ( pathItem.getParent() != null )
                &&
                ( pathItem != end ) )
        {
            pathItem = pathItem.getParent();
            size++;
        }

        // The walk reached a root without meeting end, so end is not an ancestor of start.
        if ( pathItem.getParent() == null
             &&
             pathItem != end )
            return null;

        DocumentNode [] returnArray = new DocumentNode[size];
        pathItem = start;

        // The array is filled from the end so that index 0 holds end (or the root) and the last
        // index holds start, the order TreePath expects.
        for ( int x = returnArray.length-1; x >= 0; x-- ) {
            returnArray[x] = pathItem;
            pathItem = pathItem.getParent();
        }

        return new TreePath(returnArray);
    }

    public static TreePath getTreeNodePath(DocumentNode start, DocumentNode end) {
        TreeNode startNode = start.getTreeNodeView();
        TreeNode endNode = (end==null) ? null : end.getTreeNodeView();
        return getTreeNodePath(startNode, endNode);
    }

    /**
     * The getPath method for TreeNode views of DocumentNodes; returns a path of TreeNode views.
     */
    public static TreePath getTreeNodePath(TreeNode start, TreeNode end) {
        // end may be null, but start must be a view. A generic TreeNode cannot be mapped back to a
        // DocumentNode.
        if (start instanceof DocumentNode.TreeNodeView &&
            (end == null || end instanceof DocumentNode.TreeNodeView)) {
            DocumentNode urStart = ((DocumentNode.TreeNodeView)start).getDocumentNode();
            DocumentNode urEnd = null;
            if (end != null)
                urEnd = ((DocumentNode.TreeNodeView)end).getDocumentNode();
            TreePath tPath = getPath(urStart, urEnd);
            return getTreeNodePathForDocumentNodePath(tPath);
        } else {
            throw new IllegalArgumentException("TreePosition.getPath cannot " +
                "be called for generic TreeNode instances");
        }
    }

    private static TreePath getTreeNodePathForDocumentNodePath(TreePath tPath) {
        // A null path, which means there is no route, is passed through as null rather than
        // raising an error.
        if (tPath != null) {
            Object[] tPathArray = tPath.getPath();
            List tPathList = Arrays.asList(tPathArray);
            // Every component must be a DocumentNode before the path is converted; any other kind
            // is rejected.
            int numNonDocumentNodes = CollectionUtils.countMatches(tPathList,
                new NotPredicate(new InstanceofPredicate(DocumentNode.class)));
            if (numNonDocumentNodes > 0) {
                throw new IllegalArgumentException("TreePosition." +
                    "getTreeNodePathForDocumentNodePath called with non-" +
                    "DocumentNode path");
            } else {
                DocumentNode[] urPath = DocumentNodeUtils.toDocumentNodeArray(tPathList);
                return new TreePath(DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(urPath));
            }
        } else {
            return null;
        }
    }

    /** A DocumentNode friendly, multiple node version of getPath() */
    public static TreePath[] getPaths(DocumentNode[] startArray, DocumentNode end)
    {
        // Each entry follows getPath(start, end), so it may be null when end is not an ancestor of
        // that start.
        TreePath[] res = new TreePath[startArray.length];
        for (int f=0; f<res.length; f++) {
            res[f] = getPath(startArray[f], end);
        }
        return res;
    }

    /**
     * TreeNode versions of getPath methods
     */
    public static TreePath[] getTreeNodePaths(TreeNode[] urArr) {
        DocumentNode[] urPath = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(urArr);
        TreePath[] docNodePaths = getPaths(urPath);
        TreePath[] res = new TreePath[docNodePaths.length];
        for (int i=0; i<res.length; i++) {
            res[i] = getTreeNodePathForDocumentNodePath(docNodePaths[i]);
        }
        return res;
    }

    /** TreeNode version of getPaths with a root; urTo must be a DocumentNode.TreeNodeView. */
    public static TreePath[] getTreeNodePaths(TreeNode[] urArr, TreeNode urTo) {
        if (urTo instanceof DocumentNode.TreeNodeView) {
            DocumentNode[] urPath = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(urArr);
            DocumentNode urToDN = ((DocumentNode.TreeNodeView)urTo).getDocumentNode();
            TreePath[] docNodePaths = getPaths(urPath, urToDN);
            TreePath[] res = new TreePath[docNodePaths.length];
            for (int i=0; i<res.length; i++) {
                res[i] = getTreeNodePathForDocumentNodePath(docNodePaths[i]);
            }
            return res;
        } else {
            throw new IllegalArgumentException("TreePosition cannot accept generic TreeNode instances");
        }
    }

    /** A DocumentNode friendly, multiple node version of getPath() */
    public static TreePath[] getPaths(DocumentNode[] startArray)
    {
        // Each entry is a full root-to-node path. A null entry in startArray gives an empty path
        // rather than null.
        TreePath[] res = new TreePath[startArray.length];
        for (int f=0; f<res.length; f++) {
            res[f] = getPath(startArray[f]);
        }
        return res;
    }

    /**
     * Returns the full path from the root of start's tree down to start,
     * or an empty path if start is null.
     */
    public static TreePath getPath(DocumentNode start)
    {
        DocumentNode pathItem;
        if (start==null)
        {
            // An empty path for a null start keeps callers such as findCommonParent from failing
            // on getPathCount().
            Object [] returnArray = new Object[0]; // Empty path
            return new TreePath(returnArray);
        }

        // Counting the depth first lets the array be allocated once. For a node three levels below
        // the root, size is 4.
        int size = 1;
        pathItem = start;
        while ( pathItem.getParent() != null )
        {
            pathItem = pathItem.getParent();
            size++;
        }

        DocumentNode [] returnArray = new DocumentNode[size];
        pathItem = start;

        // This fills from the deepest index back, so the root lands at index 0 and start at the
        // last index.
        for ( int x = returnArray.length-1; x >= 0; x-- ) {
            returnArray[x] = pathItem;
            pathItem = pathItem.getParent();
        }

        return new TreePath(returnArray);
    }
}
