/*
 * Implements one node of a document tree. Each node keeps its named values in a DocumentAttributes
 * object, a parent link, a WatchableVector of children and a numeric ID registered with a
 * DomDocument. Children change through insert, addAll, remove and replaceAll, which call setParent
 * so that parent links and document membership move together, and which reconcile clashing IDs
 * against the document. Three inner adapters (WatchableVectorView, TreeNodeView, ListModelView)
 * present the same node to vector-based, Swing tree and list model code by forwarding to the
 * node's methods. Changes to the children vector are relayed to this node's ListDataListeners,
 * except on threads held in the shared static reservedThreads vector, which the move methods use
 * to merge many small steps into one event. TreeState snapshots the IDs, child order, selection
 * and expansion of a subtree so they can be put back after the tree has been rebuilt.
 */
package com.t4l.tree;

import com.t4l.doc.Selectable;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.io.FileResolver;
import com.t4l.io.ResourceManager;
import com.t4l.util.WatchableVector;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * A node in a document tree.
 **/
public abstract class DocumentNode implements Localizable, Selectable, XMLSerializable, XMLSaxSerializable,
        DocumentNodeInterface {

    /**
     * Holds this node's persistent and transient named values, including the name, the stored ID,
     * the user object, the locked flag and the transient "parent" entry;
     * attachPropertyChangeDelegate re-fires its property events with this node as the source.
     */
    DocumentAttributes attributes = new DocumentAttributes();

    /**
     * A view of this node as a vector of its children.
     **/
    public class WatchableVectorView extends DocumentNodeInterface.WatchableVectorView {

        /**
         * Returns the enclosing node; equals and hashCode below compare views through it, so two
         * views are equal exactly when their nodes are equal.
         */
        public DocumentNode getDocumentNode() {
            return DocumentNode.this;
        }

        /**
         * Insertion goes through the node's insert, so the element gets this node as parent, joins
         * its document and has its ID reconciled; an element that is not a DocumentNode fails with
         * ClassCastException.
         */
        public void add(int index, Object element) {
            insert((DocumentNode) element, index);
        }

        /**
         * Appends through the node's add, which rejects null with NullPointerException; returns
         * true as Collection.add requires.
         */
        public boolean add(Object obj) {
            DocumentNode.this.add((DocumentNode) obj);
            return true;
        }

        /**
         * Appends the collection at the current child count; the result only says whether the
         * collection was non-empty.
         */
        public boolean addAll(Collection c) {
            DocumentNode.this.addAll(DocumentNode.this.getChildCount(), c);
            return c.size() != 0;
        }

        /**
         * An index of -1 is passed through, and the node's addAll treats it as an append.
         */
        public boolean addAll(int index, Collection c) {
            DocumentNode.this.addAll(index, c);
            return c.size() != 0;
        }

        public void addElement(Object obj) {
            DocumentNode.this.add((DocumentNode) obj);
        }

        public void addListDataListener(ListDataListener listener) {
            DocumentNode.this.addListDataListener(listener);
        }

        /**
         * Table model listeners attach directly to the underlying children vector, whereas list
         * data listeners are registered on the node and receive events with the node as source.
         */
        public void addTableModelListener(TableModelListener listener) {
            children.addTableModelListener(listener);
        }

        public int capacity() {
            return children.capacity();
        }

        /**
         * Clearing goes through removeAll so that every child's parent link is reset, not just the
         * vector emptied.
         */
        public void clear() {
            DocumentNode.this.removeAll();
        }

        /**
         * Produces the view of a new node made by cloneNode, so the result is backed by a separate
         * node rather than sharing this one's children.
         */
        public Object clone() {
            return cloneNode().getWatchableVectorView();
        }

        /**
         * Membership is tested by identity, because getIndex compares with ==, while containsAll
         * and indexOf delegate to the vector's own search.
         */
        public boolean contains(Object elem) {
            return getIndex((DocumentNode) elem) != -1;
        }

        public boolean containsAll(Collection collection) {
            return children.containsAll(collection);
        }

        public void copyInto(Object[] anArray) {
            children.copyInto(anArray);
        }

        public Object elementAt(int index) {
            return children.elementAt(index);
        }

        public Enumeration elements() {
            return children.elements();
        }

        public void ensureCapacity(int minCapacity) {
            children.ensureCapacity(minCapacity);
        }

        public boolean equals(Object o) {
            if (!(o instanceof WatchableVectorView)) {
                return false;
            }
            return DocumentNode.this.equals(((WatchableVectorView) o).getDocumentNode());
        }

        /**
         * Notifies the listeners registered on the node, not the listeners of the children vector.
         */
        public void fireListeners(int type, int index0, int index1) {
            DocumentNode.this.fireListDataEvent(type, index0, index1);
        }

        public Object firstElement() {
            return children.firstElement();
        }

        public Object get(int index) {
            return children.get(index);
        }

        public Object getElementAt(int index) {
            return children.getElementAt(index);
        }

        /**
         * Size is read from the node's child count, which equals the children vector's size.
         */
        public int getSize() {
            return getChildCount();
        }

        public int hashCode() {
            return DocumentNode.this.hashCode();
        }

        public int indexOf(Object elem, int index) {
            return children.indexOf(elem, index);
        }

        public int indexOf(Object elem) {
            return children.indexOf(elem);
        }

        public void insertElementAt(Object obj, int index) {
            insert((DocumentNode) obj, index);
        }

        public boolean isEmpty() {
            return children.isEmpty();
        }

        public Iterator iterator() {
            return children.iterator();
        }

        public Object lastElement() {
            return children.lastElement();
        }

        public int lastIndexOf(Object elem, int index) {
            return children.lastIndexOf(elem, index);
        }

        public int lastIndexOf(Object elem) {
            return children.lastIndexOf(elem);
        }

        public ListIterator listIterator() {
            return children.listIterator();
        }

        public ListIterator listIterator(int index) {
            return children.listIterator(index);
        }

        /**
         * The single-element and array moves pass a null tree model, so only list data listeners
         * hear about the change.
         */
        public boolean moveDown(Object element) {
            return DocumentNode.this.moveDown((DocumentNode) element, null);
        }

        public boolean moveDown(Object[] obj) {
            return DocumentNode.this.moveDown((DocumentNode[]) obj, null);
        }

        public boolean moveUp(Object element) {
            return DocumentNode.this.moveUp((DocumentNode) element, null);
        }

        public boolean moveUp(Object[] obj) {
            return DocumentNode.this.moveUp((DocumentNode[]) obj, null);
        }

        /**
         * The child is fetched before removal because afterwards the index refers to a different
         * child or to none.
         */
        public Object remove(int i) {
            DocumentNode dn = getChildAt(i);
            DocumentNode.this.remove(i);
            return dn;
        }

        /**
         * Returns true even when obj is not a child, since the node's remove silently ignores
         * nodes it does not hold.
         */
        public boolean remove(Object obj) {
            DocumentNode.this.remove((DocumentNode) obj);
            return true;
        }

        public boolean removeAll(Collection c) {
            DocumentNode.this.removeAll(c);
            return true;
        }

        public void removeAllElements() {
            DocumentNode.this.removeAll();
        }

        public boolean removeElement(Object obj) {
            DocumentNode.this.remove((DocumentNode) obj);
            return true;
        }

        public void removeElementAt(int i) {
            DocumentNode.this.remove(i);
        }

        public void removeListDataListener(ListDataListener listener) {
            DocumentNode.this.removeListDataListener(listener);
        }

        public void removeTableModelListener(TableModelListener listener) {
            children.removeTableModelListener(listener);
        }

        /**
         * Converts the collection to a node array and uses the collection's size as the number of
         * new children.
         */
        public void replaceAll(Collection c) {
            DocumentNode.this.replaceAll(DocumentNodeUtils.toDocumentNodeArray(c), c.size());
        }

        /**
         * Replaces the children with the slice from offset up to offset + length; for example,
         * offset 2 and length 3 keep array elements 2, 3 and 4.
         */
        public boolean replaceAll(Object[] array, int offset, int length) {
            replaceAll(Arrays.asList(ArrayUtils.subarray(array, offset, offset + length)));
            return true;
        }

        /**
         * This and the other operations below that throw UnsupportedOperationException are not
         * forwarded to the node.
         */
        public boolean retainAll(Collection c) {
            throw new UnsupportedOperationException(
                    "WatchableVectorView.retainAll not supported in WatchableVectorView");
        }

        public int search(Object o) {
            return getIndex((DocumentNode) o);
        }

        public Object set(int index, Object element) {
            throw new UnsupportedOperationException("WatchableVectorView.set not supported in WatchableVectorView");
        }

        public void setElementAt(Object obj, int index) {
            throw new UnsupportedOperationException(
                    "WatchableVectorView.setElementAt not supported in WatchableVectorView");
        }

        public void setSize(int newSize) {
            throw new UnsupportedOperationException("WatchableVectorView.setSize not supported in WatchableVectorView");
        }

        /**
         * Installs the table model directly on the children vector.
         */
        public void setTableModel(TableModel model) {
            children.setTableModel(model);
        }

        public int size() {
            return getChildCount();
        }

        /**
         * subList is refused like the other unsupported operations.
         */
        public List subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException("WatchableVectorView.setSize not supported in WatchableVectorView");
        }

        public Object[] toArray() {
            throw new UnsupportedOperationException("WatchableVectorView.toArray not supported in WatchableVectorView");
        }

        public Object[] toArray(Object[] array) {
            throw new UnsupportedOperationException(
                    "WatchableVectorView.toArray(Object[]) not supported in WatchableVectorView");
        }

        public boolean toBack(Object[] obj) {
            throw new UnsupportedOperationException("WatchableVectorView.toBack not supported in WatchableVectorView");
        }

        public boolean toFront(Object[] obj) {
            throw new UnsupportedOperationException("WatchableVectorView.toFront not supported in WatchableVectorView");
        }

        public boolean toIndex(Object[] obj, int index) {
            throw new UnsupportedOperationException("WatchableVectorView.toIndex not supported in WatchableVectorView");
        }

        /**
         * Prefixes the node's toString so a view can be told apart from its node in output.
         */
        public String toString() {
            return "WatchableVectorView:" + DocumentNode.this.toString();
        }

        public void trimToSize() {
            throw new UnsupportedOperationException(
                    "WatchableVectorView.trimToSize not supported in WatchableVectorView");
        }

    }

    /**
     * Created on first request and then reused, so every caller sees the same view object for this
     * node.
     */
    private WatchableVectorView watchableVectorView = null;

    /**
     * Synchronized so that two threads asking at once do not create two different views.
     */
    public synchronized DocumentNodeInterface.WatchableVectorView getWatchableVectorView() {
        if (watchableVectorView == null) {
            watchableVectorView = new WatchableVectorView();
        }
        return watchableVectorView;
    }

    /**
     * Cached TreeNodeView, created lazily by getTreeNodeView.
     */
    private TreeNodeView treeNodeView = null;

    /**
     * Synchronized for the same reason as getWatchableVectorView; TreeState, getParent and
     * getChildAt rely on getting the same view each time for a node.
     */
    public synchronized TreeNodeView getTreeNodeView() {
        if (treeNodeView == null) {
            treeNodeView = new TreeNodeView();
        }
        return treeNodeView;
    }

    /**
     * A view of this node as a Swing tree node.
     **/
    public class TreeNodeView implements DocumentNodeInterface.TreeNodeView, Serializable {

        /**
         * Returns the backing node; the other view methods forward to it.
         */
        public DocumentNode getDocumentNode() {
            return DocumentNode.this;
        }

        public String getName() {
            return getDocumentNode().getName();
        }

        public boolean isRenameable() {
            return getDocumentNode().isRenameable();
        }

        /**
         * Renaming is forwarded, and the result is whatever the node's setName reports.
         */
        public boolean setName(String newName) {
            return getDocumentNode().setName(newName);
        }

        public String toString() {
            return getDocumentNode().toString();
        }

        /**
         * Only another TreeNodeView can be inserted, because the node stores DocumentNodes; any
         * other MutableTreeNode throws IllegalArgumentException.
         */
        public void insert(MutableTreeNode node, int position) {
            if (node instanceof TreeNodeView) {
                getDocumentNode().insert(((TreeNodeView) node).getDocumentNode(), position);
            } else {
                throw new IllegalArgumentException("Cannot add node to DocumentNode.TreeView");
            }
        }

        public void remove(int index) {
            getDocumentNode().remove(index);
        }

        /**
         * A node that is not a TreeNodeView is ignored here instead of raising an exception.
         */
        public void remove(MutableTreeNode node) {
            if (node instanceof TreeNodeView) {
                getDocumentNode().remove(((TreeNodeView) node).getDocumentNode());
            }
        }

        public void removeFromParent() {
            getDocumentNode().removeFromParent();
        }

        /**
         * A TreeNodeView parent appends this node at the end of that parent's children; null
         * detaches it; any other type throws IllegalArgumentException.
         */
        public void setParent(MutableTreeNode newParent) {
            if (newParent instanceof TreeNodeView) {
                ((TreeNodeView) newParent).getDocumentNode().add(getDocumentNode());
            } else if (newParent != null) {
                throw new IllegalArgumentException("Cannot set parent of DocumentNode.TreeView");
            } else {
                getDocumentNode().removeFromParent();
            }
        }

        public void setUserObject(Object object) {
            getDocumentNode().setUserObject(object);
        }

        /**
         * Tree nodes of any other kind are never accepted as children.
         */
        public boolean canAcceptChild(TreeNode node) {
            if (node instanceof TreeNodeView) {
                return getDocumentNode().canAcceptChild(((TreeNodeView) node).getDocumentNode());
            }
            return false;
        }

        /**
         * Converts the node's children array into their TreeNodeViews and enumerates those.
         */
        public Enumeration children() {
            DocumentNode[] childNodes = getChildArray();
            TreeNode[] childTreeNodes = DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(childNodes);
            return IteratorUtils.asEnumeration(Arrays.asList(childTreeNodes).iterator());
        }

        public boolean getAllowsChildren() {
            return getDocumentNode().getAllowsChildren();
        }

        public TreeNode getChildAt(int index) {
            return getDocumentNode().getChildAt(index).getTreeNodeView();
        }

        /**
         * With the hiding flag set, this reports no children and isLeaf reports true, so a JTree
         * shows the node as a leaf while the document node still holds its children.
         */
        public int getChildCount() {
            if (isHidingChildrenInTreeNodeView()) {
                return 0;
            }
            return getDocumentNode().getChildCount();
        }

        /**
         * Nodes that are not TreeNodeViews get -1, the same value as a missing child.
         */
        public int getIndex(TreeNode node) {
            if (node instanceof TreeNodeView) {
                return getDocumentNode().getIndex(((TreeNodeView) node).getDocumentNode());
            }
            return -1;
        }

        /**
         * Maps the document parent to its view; a root node gives null, which Swing treats as the
         * tree root.
         */
        public TreeNode getParent() {
            DocumentNode parent = getDocumentNode().getParent();
            if (parent == null) {
                return null;
            }
            return parent.getTreeNodeView();
        }

        public boolean isLeaf() {
            if (isHidingChildrenInTreeNodeView()) {
                return true;
            }
            return getDocumentNode().isLeaf();
        }

    }

    /**
     * Adapts the node's children to the ListModel interface; listener calls register on the node
     * itself.
     */
    public class ListModelView implements DocumentNodeInterface.ListModelView {

        public DocumentNode getDocumentNode() {
            return DocumentNode.this;
        }

        /**
         * Registration goes to the node, so list models and the vector view share one listener
         * list.
         */
        public synchronized void addListDataListener(ListDataListener listener) {
            DocumentNode.this.addListDataListener(listener);
        }

        /**
         * An out-of-range index returns null rather than throwing, because getChildAt checks
         * bounds.
         */
        public Object getElementAt(int index) {
            return getChildAt(index);
        }

        public int getSize() {
            return getChildCount();
        }

        public void removeListDataListener(ListDataListener listener) {
            DocumentNode.this.removeListDataListener(listener);
        }

    }

    /**
     * Cached ListModelView, created lazily by getListModelView.
     */
    private ListModelView listModelView = null;

    /**
     * Returns a reference to this document node as a view of a list model.
     *
     * @return The view.
     */
    public synchronized ListModelView getListModelView() {
        // The view is created once and then reused.
        if (listModelView == null) {
            listModelView = new ListModelView();
        }
        return listModelView;
    }


    /**
     * Snapshot of a subtree's shape and Swing state taken by createTreeState and applied by
     * restore.
     */
    public class TreeState implements DocumentNodeInterface.TreeState {

        /**
         * Mirrors one document node: its ID plus, when a tree was given, whether its path was
         * selected and expanded, with child IDNodes in the same order as the node's children.
         */
        class IDNode extends DefaultMutableTreeNode {

            /**
             * Needed because DefaultMutableTreeNode is Serializable.
             */
            public static final long serialVersionUID = -123511113;

            /**
             * Only set when the constructor receives a non-null JTree.
             */
            boolean expanded = false;

            /**
             * ID of the mirrored node at snapshot time, used to find the same node again later.
             */
            long id;

            boolean selected = false;

            /**
             * Recurses over the whole subtree first, then reads tree state; paths are measured
             * from the tree's model root passed in as root, not from the node being snapshotted.
             */
            public IDNode(DocumentNode n, JTree tree, DocumentNode root) {

                id = n.getID();
                for (int i = 0; i < n.getChildCount(); i++) {
                    DocumentNode child = n.getChildAt(i);
                    add(new IDNode(child, tree, root));
                }

                if (tree != null) {
                    TreePath path = TreePosition.getPath(n, root);
                    selected = tree.isPathSelected(path);
                    expanded = tree.isExpanded(path);
                }
            }

            /**
             * Prints one line per node, adding one tab of indentation per level of depth.
             */
            public void debug(String offset, PrintStream out) {
                out.println(offset + " id=" + id + " s=" + selected + " e=" + expanded);
                offset += "\t";
                for (int i = 0; i < getChildCount(); i++) {
                    IDNode n = (IDNode) getChildAt(i);
                    n.debug(offset, out);
                }
            }

            public String toString() {
                return "IDNode[id=" + id + " selected=" + selected + " expanded=" + expanded + "]";
            }

        }

        /**
         * Top of the snapshot, mirroring the node that createTreeState was called on.
         */
        IDNode root;

        /**
         * With a tree, paths are measured from the document node behind the model root, which must
         * be a TreeNodeView inside a DefaultTreeModel or the casts throw ClassCastException.
         */
        public TreeState(DocumentNode root, JTree tree) {
            DocumentNode treeRoot = root;
            if (tree != null) {
                TreeNodeView treeRootTreeNode = (TreeNodeView) ((DefaultTreeModel) tree.getModel()).getRoot();
                treeRoot = treeRootTreeNode.getDocumentNode();
            }
            this.root = new IDNode(root, tree, treeRoot);
        }

        /**
         * Used when order is not restored: walks the snapshot and looks up each expanded or
         * selected ID in n's document; n stays the same node throughout the recursion and only
         * serves for the lookup.
         */
        private void identify(DocumentNode n, IDNode i, Vector selectedList, Vector expandedList) {
            // Holds the lookup result so that a node both expanded and selected is looked up once.
            DocumentNode node = null;

            if (i.expanded) {
                node = n.getDocument().getObjectByID(i.id);
                expandedList.add(node);
            }
            if (i.selected) {
                if (node == null) {
                    node = n.getDocument().getObjectByID(i.id);
                }
                selectedList.add(node);
            }

            for (int k = 0; k < i.getChildCount(); k++) {
                identify(n, (IDNode) i.getChildAt(k), selectedList, expandedList);
            }

        }

        /**
         * Load table of IDs for future reference
         */
        private void loadTable(DocumentNode n, Hashtable t) {
            // Maps each node's ID, boxed as a Long, to the node for the whole subtree; if two
            // nodes share an ID, the one visited later wins.
            t.put(new Long(n.getID()), n);
            for (int k = 0; k < n.getChildCount(); k++) {
                DocumentNode child = n.getChildAt(k);
                loadTable(child, t);
            }
        }

        /**
         * The algorithm for this method is as follows:
         * <p>
         * <ol>
         * <li> Copy the children to the node(leaving them in the proper order).
         * <li> Recurse to all the children.
         * </ol>
         */
        private void match(DocumentNode n, IDNode i, Hashtable t, Vector selectedList, Vector expandedList,
                           DefaultTreeModel model) {
            // The snapshot and live node must correspond; a different ID means the recursion has
            // lost alignment, and the exception reports both values.
            if (i == null) {
                throw new NullPointerException();
            } else if (n == null) {
                throw new NullPointerException();
            } else if (i.id != n.getID()) {
                throw new IllegalArgumentException(
                        "The id's don't match.  n.getID()=" + n.getID() + " i.id=" + i.id);
            }

            // Builds the snapshot's child order from the ID table; an ID no longer present prints
            // the document and the tree model to System.err and throws NullPointerException.
            Vector children = new Vector();
            for (int k = 0; k < i.getChildCount(); k++) {
                IDNode idChild = (IDNode) i.getChildAt(k);
                DocumentNode docChild = (DocumentNode) t.get(new Long(idChild.id));
                if (docChild == null) {

                    // Debugging code:
                    TreePosition.println(getDocument(), System.err);
                    TreePosition.println(model.getRoot(), System.err);

                    throw new NullPointerException("The id " + idChild.id + " was not found.");
                }
                children.add(docChild);
            }

            DocumentNode[] newArray = (DocumentNode[]) children.toArray(new DocumentNode[children.size()]);
            // replaceAll detaches any current child missing from newArray, so children added after
            // the snapshot are removed from n, and it calls nodeStructureChanged on model when
            // something changed.
            n.replaceAll(newArray, newArray.length, model);

            // After the reorder, child k corresponds to snapshot child k.
            for (int k = 0; k < i.getChildCount(); k++) {
                IDNode childIDNode = (IDNode) i.getChildAt(k);
                DocumentNode c = n.getChildAt(k);
                if (c == null) {

                    // Debug code:
                    TreePosition.println(n, System.err);

                    throw new NullPointerException("No match found for child " + k + " (n.id=" + n.getID() + ")");
                }
                // Tries to give the child its snapshot ID back; the result is ignored, and if
                // another node holds that ID the check at the top of the recursive match throws
                // IllegalArgumentException.
                c.requestID(childIDNode.id);
                match(c, (IDNode) i.getChildAt(k), t, selectedList, expandedList, model);
            }

        }

        /**
         * Restores only child order, without any JTree.
         */
        public void restore(DocumentNode root) {
            restore(root, null, true, false, false);
        }

        /**
         * Restores order, selection and expansion on the given tree.
         */
        public void restore(DocumentNode root, JTree tree) {
            restore(root, tree, true, true, true);
        }

        public void restore(DocumentNode root, JTree tree, boolean restoreOrder, boolean restoreSelectedState,
                            boolean restoreExpandedState) {
            // Filled during matching or identification and consumed only when a tree is present.
            Vector selectedList = new Vector();
            Vector expandedList = new Vector();

            if (restoreOrder) {
                // The table covers the whole document from its root, not just this subtree, so a
                // child moved in from elsewhere in the document can still be found by ID.
                Hashtable t = new Hashtable();
                loadTable(root.getDocument().getRoot(), t);

                DocumentNode n = root;
                IDNode i = this.root;
                // Stays null without a tree, and then replaceAll sends no model notification.
                DefaultTreeModel model = null;
                if (tree != null) {
                    model = (DefaultTreeModel) tree.getModel();
                }
                // On any runtime failure the snapshot is dumped to System.err before the exception
                // is rethrown.
                try {
                    match(n, i, t, selectedList, expandedList, model);
                } catch (RuntimeException e) {
                    i.debug("", System.err);
                    throw e;
                }
            } else {
                // Without reordering, the snapshot only needs translating back into live nodes for
                // selection and expansion.
                IDNode i = this.root;
                identify(root, i, selectedList, expandedList);
            }

            if (tree != null) {
                // Paths are built from the document node behind the model root, matching how the
                // snapshot measured them.
                DocumentNode treeRoot = ((TreeNodeView) tree.getModel().getRoot()).getDocumentNode();

                // Tells the model that the restored subtree's structure changed, so the JTree
                // rereads its children after the reorder.
                if (restoreOrder) {
                    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(root.getTreeNodeView());
                }

                // Collapses each expanded descendant whose last path component is not in
                // expandedList, then expands the path of each node in expandedList.
                if (restoreExpandedState) {
                    Enumeration e = tree.getExpandedDescendants(TreePosition.getPath(treeRoot, treeRoot));
                    while (e != null && e.hasMoreElements()) {
                        TreePath path = (TreePath) e.nextElement();
                        if (!expandedList.contains(path.getLastPathComponent())) {
                            tree.collapsePath(path);
                        }
                    }

                    for (int i = 0; i < expandedList.size(); i++) {
                        TreePath path = TreePosition.getPath((DocumentNode) expandedList.get(i), treeRoot);
                        tree.expandPath(path);
                    }
                }
                // Replaces the whole selection with the snapshot's selected nodes; an empty list
                // clears the selection.
                if (restoreSelectedState) {
                    TreePath[] selectionPaths = new TreePath[selectedList.size()];
                    for (int i = 0; i < selectedList.size(); i++) {
                        selectionPaths[i] = TreePosition.getPath((DocumentNode) selectedList.get(i), treeRoot);
                    }
                    tree.getSelectionModel().setSelectionPaths(selectionPaths);
                }
            }
        }
    }

    /**
     * Visits this node, then its children in order, depth first; a false result stops the walk and
     * is returned upward. For example, with children A and B, if visiting A returns false then B
     * is never visited.
     */
    public boolean accept(Visitor visitor) {
        boolean continueVisiting = visitor.visit(this);
        Iterator iter = children.iterator();
        while (continueVisiting && iter.hasNext()) {
            continueVisiting = ((DocumentNode) iter.next()).accept(visitor);
        }
        return continueVisiting;
    }


    /**
     * Fills this object with the data from the other object.
     *
     * @param cloneRecognizedValues true if recognized properties should be cloned
     **/
    protected void assignValues(DocumentNode s, boolean cloneRecognizedValues) {
        // Delegates to the three-argument version with proofIDs set to true.
        assignValues(s, true, cloneRecognizedValues);
    }

    /**
     * @param proofIDs              whether the document should make sure all the ID's are correct
     * @param cloneRecognizedValues Whether values recognized by the system like Strings should be cloned
     **/
    public void assignValues(DocumentNode s, boolean proofIDs, boolean cloneRecognizedValues) {
        // Assigning a node to itself changes nothing.
        if (s == this) {
            return;
        }
        // Copies the other node's attributes, cloning recognized values such as Strings when
        // asked.
        attributes.assignValues(s.attributes, cloneRecognizedValues);

        // Only take the other node's ID if it belongs to a different document.
        if (s.getDocument() != getDocument() && s.id != -1) {
            // Must use setID, not this.id
            setID(s.id);
        }
        // Copies the hiding flag through its setter, which fires HIDING_CHILDREN_PROPERTY only
        // when the value actually changes.
        if (s instanceof DocumentNode) {
            this.setHidingChildrenInTreeNodeView(s.hideChildrenInTreeNodeView);
        }
    }

    /**
     * Fires through the attributes, so listeners added with addPropertyChangeListener receive the
     * event re-sourced to this node.
     */
    protected void firePropertyChanged(String key, Object oldValue, Object newValue) {
        attributes.firePropertyChanged(key, oldValue, newValue);
    }

    /**
     * Shared by every node: while a thread is listed here, each node's children listener ignores
     * events on that thread, so a batch move on one node silences relaying on all nodes for that
     * thread until it is removed.
     */
    private static Vector reservedThreads = new Vector();

    /**
     * Attribute key under which setUserObject and getUserObject keep the user object.
     */
    public static final String USER_OBJECT = "USER OBJECT";

    /**
     * The version 1.0 DocNode is supported.
     **/
    private static final float version = 1.0F;

    /**
     * Attribute key for the node's name; the XMLTag loader strips ".snippet" and ".button"
     * suffixes from values under this key.
     */
    public static final String NAME_KEY = "name";

    /**
     * Attribute key that persists the ID, written by setID and read back by getID and the loaders.
     */
    protected static final String ID_KEY = "id";

    /**
     * Property name fired when setHidingChildrenInTreeNodeView changes the flag.
     */
    public static final String HIDING_CHILDREN_PROPERTY = "hiding children property";

    /**
     * Delegates stream-based key loading to DocumentAttributes.
     */
    public static void loadKeys(StaxDocumentReader docReader, Map resources, Map destination) {
        DocumentAttributes.loadKeys(docReader, resources, destination);
    }

    /**
     * Prints the class name of each element, numbered from 1, and prints "null" for null entries.
     */
    protected static void println(Vector v) {
        System.out.println("** Vector Elements:");
        for (int i = 0; i < v.size(); i++) {
            if (v.get(i) != null) {
                System.out.println("\t+ " + (i + 1) + ": " + v.get(i).getClass().getName());
            } else {
                System.out.println("\t+ " + (i + 1) + ": null");
            }
        }

    }

    /**
     * Prints this node and then each descendant one tab deeper, marking nodes that hide their
     * children in the tree view.
     */
    private static void println(DocumentNode n, String offset) {
        String extra = "";
        if (n.hideChildrenInTreeNodeView) {
            extra = " (hiding children)";
        }
        System.err.println(offset + ": " + n.getID() + " (" + n.getClass().getName() + ") " + n.toString() + extra);
        for (int i = 0; i < n.getChildCount(); i++) {
            DocumentNode child = n.getChildAt(i);
            println(child, offset + "\t");
        }
    }

    /**
     * When true, TreeNodeView reports no children and a leaf, while the node keeps its real
     * children.
     */
    private boolean hideChildrenInTreeNodeView = false;

    /**
     * Changed only through setParent, which also moves the node between documents.
     */
    private DocumentNode parent = null;

    /**
     * The children listener is attached by attachListDataListener; readObjectData replaces this
     * vector and attaches the listener again.
     */
    private WatchableVector<DocumentNode> children = new WatchableVector<DocumentNode>();

    /**
     * -1 means no ID has been assigned yet; getID then loads one from the attributes or generates
     * one.
     */
    private long id = -1;

    /**
     * Transient record of the ID a node ended up with right after loading from XML.
     */
    protected static final String ORIGINAL_ID_KEY = "original id";

    /**
     * Transient value on the document root recording the highest ID handed out by proofID, so
     * later runs keep numbering above it.
     */
    public static final String MAX_ID_KEY = "max_id";


    /**
     * Subclasses start with no ID and with the children listener already in place.
     */
    protected DocumentNode() {
        id = -1;
        attachListDataListener();
    }

    /**
     * Adds the specified DocumentNode to this document node.
     *
     * @param node The node to be added.
     */
    public final void add(DocumentNode node) {
        // Null is rejected here before insert passes the child to the ID utility.
        if(node == null)
            throw new NullPointerException();
        insert(node, getChildCount());
    }

    /**
     * Adds the specified DocumentNodes to this document node.
     *
     * @param index The index location where the additions should be made.
     * @param c     The collection of DocumentNodes to be added.
     */
    public void addAll(int index, Collection<DocumentNode> c) {
        // Unique IDs are reconciled before any parent links change, so the nodes join this
        // document without ID clashes.
        DocumentNodeUtils.guaranteeUniqueIDs(c, getDocument()); // make sure no
        // clashes will
        // occur

        Iterator<DocumentNode> iter = c.iterator();
        // setParent detaches each node from any former parent and moves its subtree into this
        // document before the vector insertion fires events.
        while (iter.hasNext()) {
            (iter.next()).setParent(this);
        }
        // An index of -1 appends the collection.
        if (index == -1) {
            children.addAll(c);
        } else {
            children.addAll(index, c);
        }
        // Rechecks IDs across the whole document after the insertion.
        proofID(getDocument());

    }

    /**
     * Listens on the children vector: each change outside a reserved thread first checks parent
     * and document links over the whole subtree, then re-fires the event with this node as the
     * source.
     */
    private void attachListDataListener() {
        listDataListener = new ListDataListener() {

            public void contentsChanged(ListDataEvent e) {
                Object key = Thread.currentThread();
                if (reservedThreads.contains(key)) {
                    return;
                }
                checkParents();
                fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, e.getIndex0(), e.getIndex1());
            }

            public void intervalAdded(ListDataEvent e) {
                Object key = Thread.currentThread();
                if (reservedThreads.contains(key)) {
                    return;
                }
                checkParents();
                fireListDataEvent(ListDataEvent.INTERVAL_ADDED, e.getIndex0(), e.getIndex1());
            }

            public void intervalRemoved(ListDataEvent e) {
                Object key = Thread.currentThread();
                if (reservedThreads.contains(key)) {
                    return;
                }
                checkParents();
                fireListDataEvent(ListDataEvent.INTERVAL_REMOVED, e.getIndex0(), e.getIndex1());
            }
        };
        // The listener is kept in a field so the move methods can fire one combined event through
        // it after releasing their thread.
        children.addListDataListener(listDataListener);
    }

    /**
     * Adds a listener that is notified when the children of this node change.
     **/
    public void addListDataListener(ListDataListener l) {
        // The list is created on first use; adding the same listener twice makes it receive each
        // event twice.
        if (listDataListeners == null) {
            listDataListeners = new Vector();
        }
        listDataListeners.add(l);
    }

    /**
     * The base version only forwards to the children, skipping null entries.
     */
    public void cache() {
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode n = getChildAt(i);
            if (n != null) {
                n.cache();
            }
        }
    }

    /**
     * Returns whether the given node may be added as a child of this node.
     *
     * @param n the node to ask about
     */
    public boolean canAcceptChild(DocumentNode n) {
        // By default a node accepts any child exactly when it allows children at all.
        return getAllowsChildren();
    }


    /**
     * Down means toward index 0. Returns true when the sorted selected children do not already
     * fill indices 0, 1, 2 and so on; for example, children at 0 and 1 give false, while 0 and 2
     * give true.
     */
    public boolean canMoveDown(DocumentNode[] obj) {
        DocumentNode[] n = isolateChildren(obj);
        n = sortChildren(n);

        boolean valid = false;
        int i;

        int countUp = 0;
        for (i = 0; i < n.length; i++) {
            if (this.getIndex(n[i]) != countUp) {
                valid = true;
            }
            countUp++;
        }
        return valid;
    }

    /**
     * Mirrors canMoveDown at the end of the list: with 5 children, a selection at 3 and 4 gives
     * false, while 2 and 4 gives true.
     */
    public boolean canMoveUp(DocumentNode[] obj) {
        DocumentNode[] n = isolateChildren(obj);
        n = sortChildren(n);

        boolean valid = false;
        int i;

        int countDown = getChildCount() - 1;
        for (i = n.length - 1; i >= 0; i--) {
            if (this.getIndex(n[i]) != countDown) {
                valid = true;
            }
            countDown--;
        }
        return valid;
    }

    /**
     * Walks the whole subtree; a child whose parent link is not this node, or whose document
     * differs, prints diagnostics and throws RuntimeException.
     */
    private void checkParents() {
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode child = getChildAt(i);
            if (child.getParent() != this) {
                (new Exception()).printStackTrace();
                throw new RuntimeException("Invalid parents in DocumentNode.checkParents");
            } else if (child.getDocument() != getDocument()) {
                System.out.println("parent:");
                this.printTree();
                System.out.println("child:");
                child.printTree();
                (new Exception()).printStackTrace();
                throw new RuntimeException("Invalid documents in DocumentNode.checkParents");
            } else {
                child.checkParents();
            }
        }
    }

    /**
     * Must be implemented by subclasses.
     *
     * @return a new DocumentNode that has all the data from this object
     **/
    public abstract DocumentNode cloneNode();

    public boolean isAncestorOf(DocumentNode n) {
        if (n == null) {
            return false;
        }
        return n.isDescendantOf(this);
    }

    /**
     * The snapshot covers this node's subtree and, when a tree is given, its selection and
     * expansion state.
     */
    public TreeState createTreeState(JTree tree) {
        return new TreeState(this, tree);
    }

    /**
     * The base version only forwards the resolver to each child.
     */
    public void resolveFiles(FileResolver resolver) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).resolveFiles(resolver);
        }
    }

    /**
     * Compares structure and data: same child count, attributes equal under valuesEqual with
     * false, and children equivalent pairwise in order; some mismatches print a reason to standard
     * output.
     */
    public boolean isEquivalentTo(Object obj) {
        if (!(obj instanceof DocumentNode)) {
            System.out.println("obj is not DocumentNode");
            return false;
        }
        DocumentNode v = (DocumentNode) obj;

        if (obj == this) {
            return true;
        } else if (v.getChildCount() != getChildCount()) {
            System.out.println("child counts inequal");
            return false;
        }
        if (!attributes.valuesEqual(((DocumentNode) obj).attributes, false)) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode child1 = getChildAt(i);
            DocumentNode child2 = v.getChildAt(i);
            if (!child1.isEquivalentTo(child2)) {
                System.out.println("child " + i + " not equivalent");
                return false;
            }
        }

        return true;
    }

    /**
     * Walks nested Maps and Lists, printing the path to each DocumentNode found, for example src
     * ... "key" (list[0] -> class; other value types are ignored.
     */
    private void findNodes(String src, Object v) {
        if (v instanceof DocumentNode) {
            System.out.println(src + " -> " + v.getClass().getName());
        } else if (v instanceof Map) {
            Map m = (Map) v;
            for (Iterator iterator = m.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object k = entry.getKey();
                Object value = entry.getValue();
                findNodes(src + " ... \"" + k + "\"", value);
            }
        } else if (v instanceof List) {
            int ctr = 0;
            for (Iterator iterator = ((List) v).iterator(); iterator.hasNext();) {
                Object k = iterator.next();
                findNodes(src + " (list[" + ctr + "]", k);
                ctr++;
            }
        }
    }

    /**
     * Notifies the listeners registered on this node of a change in its children.
     */
    protected void fireListDataEvent(int type, int index0, int index1) {
        // Nothing happens until a listener has been added.
        if (listDataListeners == null) {
            return;
        }
        // Each listener gets its own event with this node as source; an exception from one
        // listener is printed and the remaining listeners are still called.
        for (int i = 0; i < listDataListeners.size(); i++) {
            try {
                if (type == ListDataEvent.CONTENTS_CHANGED) {
                    listDataListeners.get(i).contentsChanged(new ListDataEvent(this, type, index0,
                            index1));
                } else if (type == ListDataEvent.INTERVAL_ADDED) {
                    listDataListeners.get(i).intervalAdded(new ListDataEvent(this, type, index0,
                            index1));
                } else if (type == ListDataEvent.INTERVAL_REMOVED) {
                    listDataListeners.get(i).intervalRemoved(new ListDataEvent(this, type, index0,
                            index1));
                } else {
                    // An unknown type is caught by the catch below and printed once per listener
                    // instead of reaching the caller.
                    throw new IllegalArgumentException(
                            "Illegal type value.  It should be one of the 3 constant values in ListDataEvent: CONTENTS_CHANGED, INTERVAL_ADDED, or INTERVAL_REMOVED.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Determines whether this DocumentNode is a leaf or can have children.
     *
     * @return<CODE>true</CODE> if children;<CODE>false</CODE> if it's a leaf.
     */
    public abstract boolean getAllowsChildren();

    /**
     * Returns the live vector rather than a copy.
     */
    private WatchableVector getChildVector() {
        return children;
    }

    /**
     * Returns an array of all the children.
     **/
    public DocumentNode[] getChildArray() {
        // Builds a DocumentNode array from the children vector.
        return DocumentNodeUtils.toDocumentNodeArray(children);
    }

    /**
     * Retrieves the child at a given location.
     *
     * @param index The index of the child to retrieve.
     * @return A DocumentNode at that position in the vector of children, or null if the index is out of range.
     */
    public DocumentNode getChildAt(int index) {
        // Out-of-range indices give null instead of an exception; getIndex and getElementAt rely
        // on this.
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    /**
     * Returns a reference to the internal vector of children.
     */
    public WatchableVector getModifiableChildVector() {
        // Changes made through this vector skip insert's ID and parent handling, though the vector
        // listener still runs checkParents and relays events.
        return children;
    }

    /**
     * Returns the version number found at the end of the "creator" attribute, or 0 if it is missing or unreadable.
     *
     * @return the version number
     */
    public float getCreator() {
        // Reads the word after the last space, drops a leading 'v' and parses it; for example,
        // "Tool v2.5" gives 2.5, while a missing attribute or an unparseable word gives 0.
        String s = (String) attributes.getValue("creator");
        if (s == null) {
            return 0;
        }
        try {
            s = s.substring(s.lastIndexOf(" ") + 1).trim();
            if (s.charAt(0) == 'v') {
                s = s.substring(1);
            }
            return Float.parseFloat(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Created on the first listener registration; until then attribute changes are not re-fired
     * from this node.
     */
    PropertyChangeSupport attributePropertyChangeDelegate = null;

    /**
     * The first registration also hooks the delegate onto the attributes.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        if (attributePropertyChangeDelegate == null) {
            attachPropertyChangeDelegate();
        }
        attributePropertyChangeDelegate.addPropertyChangeListener(l);
    }

    /**
     * Removing before any listener was added is a no-op.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        if (attributePropertyChangeDelegate != null) {
            attributePropertyChangeDelegate.removePropertyChangeListener(l);
        }
    }

    /**
     * @return the id
     */
    public long getID() {

        // Loads the stored ID on first use; without one a fresh ID is generated and stored through
        // setID, which also registers it with the document.
        if (id == -1) {
            Long storedID = (Long) attributes.getValue(ID_KEY);
            if (storedID == null) {
                setID(DocumentNodeUtils.generateUniqueID(-1L, document, null));
            } else {
                id = storedID.longValue();
            }
        }

        return id;
    }

    /**
     * Sets the id of this document node.  The ID is saved in the node's attributes.
     *
     * @param newID
     */
    protected void setID(long newID) {
        // The node is released from the document under its old ID and acquired again under the new
        // one, so the document's ID registration follows the change.
        if (document != null) {
            document.releaseDocumentNode(this);
        }
        id = newID;
        // Also stores the ID in the attributes so that it is saved and copied with them.
        attributes.setValue(ID_KEY, new Long(id));
        if (document != null) {
            document.acquireDocumentNode(this);
        }
    }

    /**
     * Each attribute change is copied with this node as source and the same propagation ID, then
     * fired to the listeners registered on this node.
     */
    private void attachPropertyChangeDelegate() {
        attributePropertyChangeDelegate = new PropertyChangeSupport(this);
        attributes.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent e) {
                PropertyChangeEvent copiedEvent = new PropertyChangeEvent(DocumentNode.this, e.getPropertyName(),
                        e.getOldValue(), e.getNewValue());
                copiedEvent.setPropagationId(e.getPropagationId());
                attributePropertyChangeDelegate.firePropertyChange(copiedEvent);
            }
        });
    }

    /**
     * Delegates to the attributes for values whose keys share the given prefix.
     */
    public Map<String, Object> getFamily(String keyPrefix) {
        return attributes.getFamily(keyPrefix);
    }

    public Map<String, Object> getTransientFamily(String keyPrefix) {
        return attributes.getTransientFamily(keyPrefix);
    }

    /**
     * Returns the value of the "name" attribute.
     *
     * @see Localizable
     **/
    public String getName() {
        // Reads the name from the attributes.
        return attributes.getName();
    }

    public boolean isIndicated() {
        return attributes.isIndicated();
    }

    public boolean isSelected() {
        return attributes.isSelected();
    }

    /**
     * Sets whether or not this node is indicated.
     **/
    public void setIndicated(boolean b) {
        attributes.setIndicated(b);
    }

    /**
     * Sets whether or not this node is selected.
     **/
    public void setSelected(boolean b) {
        attributes.setSelected(b);
    }

    /**
     * Searches for the index of the child.
     *
     * @param child The child to find.
     * @return The location index of this child, or -1 if it is not a child.
     */
    public int getIndex(DocumentNode child) {
        // Linear search comparing by identity, so an equal but distinct node is not found.
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode n = getChildAt(i);
            if (n == child) {
                return i;
            }
        }
        return -1;
    }

    public DocumentNode getParent() {
        return parent;
    }

    /**
     * @return the number of children of this node
     */
    public int getChildCount() {
        return children.size();
    }

    private DomDocument document;

    private ListDataListener listDataListener;

    /**
     * A node without a document takes its parent's, or, as a root, creates a new DomDocument
     * around itself; the result is cached, so later changes come only through setDocument.
     */
    public DomDocument getDocument() {
        if (document == null) {

            // Use the parent's document, or create one if this is a root.

            if (parent != null) {
                document = parent.getDocument();
            } else {
                document = new DomDocument(this);
            }
        }
        return document;
    }


    /**
     * Moves this node's whole subtree into doc, or out of any document when doc is null.
     */
    public void setDocument(final DomDocument doc) {
        Visitor documentSetter = new Visitor() {

            public boolean visit(DocumentNode node) {

                // Nodes already in doc are left alone; others are released from their old document
                // and acquired by the new one.
                if (node.document != doc) {

                    if (node.document != null) {
                        node.document.releaseDocumentNode(node);
                    }

                    // acquireDocumentNode returning false means the ID is already taken in doc;
                    // the details are printed and IllegalArgumentException is thrown.
                    if (doc != null && !doc.acquireDocumentNode(node)) {
                        System.err.println("Duplicate ID: " + node.getID() + " (" + ("") + node.getClass().getName() + " \""
                                + node.getName() + "\" " + (DocumentNode.this.getClass().getName()) + "" + " \"" + DocumentNode.this.getName()
                                + "\")");
                        throw new IllegalArgumentException("Document cannot accept DocumentNode with duplicate ID");
                    }

                    node.document = doc;

                }

                return true;
            }

        };

        // The visitor always returns true, so every node in the subtree is visited.
        accept(documentSetter);
    }

    /**
     * Returns an array of values representing the position of this node in the tree starting from the top node.<br>
     * <br>
     * For example, say an object was the second child of the third child of the fifth child of the base node in a tree.
     * The return value would be {4,2,1}
     *
     * @return an array of values representing the position of this node in the containment tree
     * @see #getIndex
     **/
    public int[] getTreePosition() {
        // Throws if an ancestor does not list its child.
        return getTreePosition(true);
    }

    /**
     * Returns an array of values representing the position of this node in the tree starting from the top node.<br>
     * <br>
     * For example, say an object was the second child of the third child of the fifth child of the base node in a tree.
     * The return value would be {4,2,1}
     *
     * @param throwExceptionIfParentUnhappy true if an exception should be thrown when a parent does not list its child
     * @return an array of values representing the position of this node in the containment tree
     * @see #getIndex
     **/
    public int[] getTreePosition(boolean throwExceptionIfParentUnhappy) {
        // The first pass counts depth and the second fills the array from the end. For example, a
        // node at index 0 under a node at index 3 under the root gives {3, 0}, and a root gives an
        // empty array.
        int distance = 0;
        DocumentNode t = this;

        while (t.getParent() != null) {
            distance++;
            t = t.getParent();
        }

        int[] p = new int[distance];
        t = this;
        int ctr = 0;
        while (t.getParent() != null) {
            DocumentNode parent = t.getParent();
            int i = parent.getIndex(t);
            // When not throwing, a lost child is recorded as -1 in its slot.
            if (i == -1 && throwExceptionIfParentUnhappy) {
                throw new RuntimeException("A node lost track of its parent.");
            }
            p[p.length - 1 - ctr] = i;
            t = parent;
            ctr++;
        }

        return p;
    }

    /**
     * Retrieves the user object associated with this document node.
     *
     * @return the user object.
     */
    public Object getUserObject() {
        // Reads the user object from the attributes under USER_OBJECT.
        return attributes.getValue(USER_OBJECT);
    }

    /**
     * Returns the type name written to the "type" attribute when this node is serialized to XML.
     **/
    public abstract String getXMLObjectType();

    /**
     * returns the largest ID.
     **/
    private long index(Hashtable t, DocumentNode root) {
        // Registers each node of the subtree in t under its ID and returns the largest ID seen.
        // For example, IDs 5, 5 and 9 give {5: [a, b], 9: c} and return 9.
        long oldID = getID();
        long max = -1;

        Object key;

        if (oldID != -1) {
            max = oldID;
            key = (new Long(oldID));
        } else {
            // Nodes without an ID share this marker key, which proofID later gives fresh IDs.
            key = "null key";
        }
        Object v = t.get(key);
        // The first node stored under a key is kept bare; a second one turns the entry into a
        // Vector of all nodes sharing that key.
        if (v == null) {
            t.put(key, this);
        } else if (v instanceof Vector) {
            ((Vector) v).add(this);
        } else {
            Vector v2 = new Vector();
            v2.add(v);
            v2.add(this);
            t.put(key, v2);
        }
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode n = getChildAt(i);
            long x = n.index(t, root);
            if (x > max) {
                max = x;
            }
        }
        return max;
    }

    /**
     * Inserts a child node after the last child.
     *
     * @param child The node to add as a child.
     */
    public final void insert(DocumentNode child) {
        // Appends after the last child.
        insert(child, getChildCount());
    }

    /**
     * Insert a child at a certain index.
     *
     */
    public void insert(DocumentNode child, int index) {

        // The child's ID is reconciled with this document before the checks below run.
        DocumentNodeUtils.guaranteeUniqueID(child, getDocument()); // ensure no clashes

        if (child == null) {
            throw new NullPointerException("Cannot add a null child.");
        } else if (!canAcceptChild(child)) {
            if (!getAllowsChildren()) {
                throw new RuntimeException("This object does not allow children.");
            }
            System.err.println("Illegal attempt to add the the following object (a " + child.getClass().getName()
                    + "):\n\t" + child);
            throw new IllegalArgumentException("Illegal attempt to add a child to this node that is not supported.");
        } else if (index > children.size()) {
            throw new ArrayIndexOutOfBoundsException("The list only had " + children.size()
                    + " elements, and a request was made to insert an item at the index of " + index + ".");
        } else {
            // setParent runs before the vector insertion so the child's parent and document are
            // already right when the vector listener runs checkParents.
            child.setParent(this);
            children.insertElementAt(child, index);
        }
    }

    /**
     * Returns the nearest ancestor that is an instance of the class specified, or null if none was found.
     **/
    public DocumentNode getAncestor(Class c) {
        // Starts at the parent, so this node itself is never returned.
        for (DocumentNode t = getParent(); t != null; t = t.getParent()) {
            if (c.isInstance(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns true if this node has an ancestor of the class specified by c.
     **/
    public boolean isDescendantOf(Class c) {
        // True when some ancestor is an instance of c; this node itself is not considered.
        return getAncestor(c) != null;
    }

    /**
     * Returns true if this document node is a descendent of the param.
     *
     * @param node node that could be an ancestor
     */
    public boolean isDescendantOf(DocumentNode node) {
        // Nodes in different documents are never related; node must be non-null.
        if (node.getDocument() != getDocument()) {
            return false;
        }
        for (DocumentNode parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent == node) {
                return true;
            }
        }
        return false;
    }

    protected boolean isHidingChildrenInTreeNodeView() {
        return hideChildrenInTreeNodeView;
    }

    /**
     * Determines whether this DocumentNode is a leaf.
     *
     * @return<CODE>true</CODE> if this DocumentNode has no child nodes, otherwise<CODE>false</CODE>.
     */
    public boolean isLeaf() {
        // True when there are no children, even if the node allows them.
        return (getChildCount() == 0);
    }

    /**
     * Pulls all the nodes in this array that this node is a parent of.
     **/
    public DocumentNode[] isolateChildren(Object[] objects) {
        // Keeps, in their input order, only the objects that IsChildOfPredicate accepts for this
        // node.
        List toFilter = new ArrayList(Arrays.asList(objects));
        CollectionUtils.filter(toFilter, new DocumentNodeUtils.IsChildOfPredicate(this));
        return DocumentNodeUtils.toDocumentNodeArray(toFilter);
    }

    /**
     * Pulls all the nodes in this array that this node is a parent of, then sorts them.
     **/
    public DocumentNode[] isolateSortedChildren(Object[] obj) {
        // Filters to children, then sorts them by tree position.
        return sortChildren(isolateChildren(obj));
    }

    /**
     * Searches all descendants depth first; this node's own selection is not checked.
     */
    public boolean isParentOfSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode node = getChildAt(i);
            if (node instanceof DocumentNode) {
                DocumentNode t = node;
                if (t.isSelected()) {
                    return true;
                }
                if (t.isParentOfSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether this node supports renaming.
     *
     * @see #setName
     **/
    public boolean isRenameable() {
        // Any node may be renamed unless a subclass says otherwise.
        return true;
    }

    /**
     * Reads alternating key and value tags from the given tag into the destination map.
     **/
    public static void loadKeys(XMLTag tag, Map resources, Map destination) {
        // Expects alternating key and value tags; tags that are not keys and do not follow a key
        // are ignored.
        for (int i = 0; i < tag.getTagCount(); i++) {
            XMLTag child = tag.getTag(i);
            if (child.getName().equalsIgnoreCase("key")) {
                String keyName = child.getValue();

                // A key in the last position has no value tag after it and is reported.
                if (i >= tag.getTagCount() - 1) {
                    System.err.println("There was a dangling key \"" + keyName + "\" with no value following it.");
                } else {
                    child = tag.getTag(++i);
                    if (child.getName().equalsIgnoreCase("key")) {
                        System.err
                                .println("There were two keys in a row in the XML data structure.  The first key \""
                                        + keyName + "\" will be ignored.");
                        // Stepping back makes the second key be read as a key on the next pass.
                        i--;
                    } else {
                        if (child.getName().equalsIgnoreCase("child")) {
                            // A value tag named child is skipped, and i has already moved past it.
                            continue;
                        }
                        try {
                            Object obj = XMLUtils.decode(child, resources);
                            if (obj != null) {
                                // Name values lose a trailing ".snippet" and then a trailing
                                // ".button"; for example, "Intro.button.snippet" becomes "Intro".
                                if (keyName.equals(NAME_KEY)) {
                                    String s = obj.toString();
                                    if (s.endsWith(".snippet")) {
                                        s = s.substring(0, s.length() - ".snippet".length());
                                    }
                                    if (s.endsWith(".button")) {
                                        s = s.substring(0, s.length() - ".button".length());
                                    }
                                    obj = s;
                                }

                                destination.put(keyName, obj);

                            } else {
                                // Undecodable preview values are dropped without a message.
                                if (!keyName.equalsIgnoreCase("large_preview")
                                        && !keyName.equalsIgnoreCase("preview")) {
                                    System.err.println("Was unable to decode <" + keyName + "> " + child.getValue()
                                            + " </" + keyName + ">.  This property was not loaded.");
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("An error occurred while parsing the following:");
                            XMLUtils.println(System.err, child, "\t");
                            ErrorManager.println(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the attributes from a XML stream reader
     */
    public void loadKeys(StaxDocumentReader docReader, Hashtable resources) {
        // The parent is captured first and set again at the end, which rewrites the transient
        // "parent" value after loading.
        DocumentNode parent = getParent();

        XMLEvent event = docReader.currentEvent();
        XMLUtils.getAttribute(event, "type");
        // An id XML attribute, decoded with Long.decode, takes precedence over an ID stored among
        // the loaded keys.
        String id = XMLUtils.getAttribute(event, "id", null);
        attributes.loadKeys(docReader, resources);

        Long assignedID = null;
        if (id != null) {
            assignedID = Long.decode(id);
        } else {
            Object aID = attributes.getValue(ID_KEY);
            if (aID != null) {
                assignedID = (Long) aID;
            }
        }

        if (assignedID != null) {
            setID(assignedID.longValue());
        }
        // Records the ID the node ends up with; getID generates one if none was loaded.
        attributes.setTransientValue(ORIGINAL_ID_KEY, new Long(getID()));

        setParent(parent);
    }

    /**
     * Same as the stream loader, but the ID comes only from the loaded attributes.
     */
    public void loadKeys(XMLTag tag, Hashtable resources) {
        DocumentNode parent = getParent();

        attributes.loadKeys(tag, resources);

        Object assignedID = attributes.getValue(ID_KEY);
        if (assignedID != null) {
            setID(((Long) assignedID).longValue());
        }
        attributes.setTransientValue(ORIGINAL_ID_KEY, new Long(getID()));

        setParent(parent);
    }

    /**
     * Moves each of the given children down by one location.
     *
     * @return true is successful
     * @see #moveDown
     **/
    public boolean moveDown(DocumentNode[] obj, DefaultTreeModel model) {
        // The indices are read before the length check, so an empty array fails there with an
        // index exception.
        Thread key = Thread.currentThread();
        boolean reserved = false;

        DocumentNode[] n = isolateSortedChildren(obj);
        int minIndex = getIndex(n[0]);
        int maxIndex = getIndex(n[n.length - 1]);

        // If any of obj is not a child of this node, the lengths differ and the call is rejected.
        // Nothing has been reserved or moved at this point.
        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }
        // Reserving the thread stops each single step from firing its own event; only the
        // outermost call fires one CONTENTS_CHANGED from minIndex - 1 to maxIndex, so for children
        // at 2 and 4 the range is 1 to 4.
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        // Works in ascending order so that a block moves together; ret holds the last step's
        // result only. For example, children at 0 and 2: 0 cannot move and 2 moves to 1.
        boolean ret = true;
        for (int i = 0; i < n.length; i++) {
            ret = this.moveDown(n[i], model);
        }
        if (reserved) {
            reservedThreads.remove(key);
            if (ret) {
                listDataListener
                        .contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0,
                                minIndex - 1), maxIndex));
            }
        }

        return ret;
    }

    /**
     * Moves the given child down one location by moving its preceding sibling after it.
     *
     * @return true if successful
     * @see #moveDown(DocumentNode[], DefaultTreeModel)
     **/
    public boolean moveDown(DocumentNode child, DefaultTreeModel model) {
        // Swaps the child with its preceding sibling by removing that sibling and reinserting it
        // at the child's old index. For example, [A, B, C] with C gives [A, C, B]; a child at
        // index 0 makes no change and returns false.
        Thread key = Thread.currentThread();
        boolean reserved = false;
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        int index = getIndex(child);
        boolean ret = false;

        if (index != 0) {
            ret = true;
            DocumentNode n = getChildAt(index - 1);
            TreePosition.removeNodeFromParent(model, new DocumentNode[] {n});
            TreePosition p = TreePosition.forChildIndex(this, index);
            p.insertNode(n, model, false);
        }

        // Only the call that reserved the thread fires the event, covering the two swapped
        // positions.
        if (reserved) {
            reservedThreads.remove(key);
            if (ret) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0,
                        index - 1), index));
            }
        }

        return ret;
    }

    /**
     * Moves each of the given children up by one location.
     *
     * @return true is successful
     **/
    public boolean moveUp(DocumentNode[] obj, DefaultTreeModel model) {
        // The indices are read before the length check, as in the array moveDown.
        Thread key = Thread.currentThread();
        boolean reserved = false;

        DocumentNode[] n = isolateSortedChildren(obj);
        int minIndex = getIndex(n[0]);
        int maxIndex = getIndex(n[n.length - 1]);

        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        boolean ret = true;
        // Selected children that already end the list stay where they are.
        int top = getChildCount() - 1;
        // Works from the end. With 5 children, a selection at 3 and 4 moves nothing and still
        // returns true; with 1 and 4, only 1 moves to 2.
        for (int i = n.length - 1; i >= 0; i--) {
            if (getIndex(n[i]) == top) top--;
            else ret = this.moveUp(n[i], model);
        }

        if (reserved) {
            reservedThreads.remove(key);
            // One combined event from minIndex to maxIndex + 1, clamped to the last child.
            if (ret) {
                listDataListener
                        .contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, minIndex, Math.min(
                                getChildCount() - 1, maxIndex + 1)));
            }
        }
        return ret;
    }

    /**
     * Moves the given child up by one location.
     *
     * @param child the child to move
     * @return true if successful
     **/
    public boolean moveUp(DocumentNode child, DefaultTreeModel model) {
        // Removes the child and reinserts it one place later. For example, [A, B, C] with A gives
        // [B, A, C]; the last child returns false.
        Thread key = Thread.currentThread();
        boolean reserved = false;
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        int index = getIndex(child);
        boolean ret = false;
        if (index != getChildCount() - 1) {
            ret = true;
            TreePosition.removeNodeFromParent(model, new DocumentNode[] {child});
            TreePosition p = TreePosition.forChildIndex(this, index + 1);
            p.insertNode(child, model, false);
        }
        // Only the reserving call fires, covering index and index + 1, clamped to the last child.
        if (reserved) {
            reservedThreads.remove(key);
            if (ret) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, Math
                        .min(getChildCount() - 1, index + 1)));
            }
        }
        return ret;
    }

    /**
     * Writes the attributes, then one child element per serializable child with its type and ID; a
     * child that names a resource is written as a reference, and any other child is written
     * inline.
     */
    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
        attributes.outputXML(writer, rm, getDocument());
        for (int i = 0; i < this.getChildCount(); i++) {
            Object child = getChildAt(i);

            if (child instanceof XMLSaxSerializable) {
                XMLSaxSerializable x = (XMLSaxSerializable) child;
                writer.writeStartElement("child");
                writer.writeAttribute("type", x.getXMLObjectType());
                if (x instanceof DocumentNode) {
                    writer.writeAttribute("id", "" + ((DocumentNode) x).getID());
                }

                String resourceName = x.outputXMLasResource(rm);
                if (resourceName != null) {
                    writer.writeAttribute("resource", resourceName);
                } else {
                    x.outputXML(writer, rm);
                }
                writer.writeEndElement();
            }
        }
    }

    /**
     * Writes a type element and the attributes, then nests each serializable child one tab deeper.
     */
    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        out.println(offset + "<type>" + getXMLObjectType() + "</type>");
        attributes.outputXML(out, offset, rm, getDocument());
        for (int i = 0; i < this.getChildCount(); i++) {
            Object child = getChildAt(i);
            if (child instanceof XMLSerializable) {
                XMLSerializable childSerializable = (XMLSerializable) child;

                out.println(offset + "<child>");
                childSerializable.outputXML(out, offset + "\t", rm);
                out.println(offset + "</child>");
            }
        }
    }

    /**
     * Null means the node is written inline rather than as a resource.
     */
    public String outputXMLasResource(ResourceManager rm) throws XMLStreamException {
        return null;
    }

    /**
     * Dumps the subtree to System.err.
     */
    public void printTree() {
        println(this, "");
    }

    /**
     * Assigns new IDs where they are missing or duplicated, and returns whether a duplicate was found.
     *
     * @return if there was a problem with an object not knowing its document
     **/
    protected boolean proofID(Document doc) {
        // With no document there is nothing to check and no problem is reported.
        if (doc == null) {
            return false;
        }
        DocumentNode root = doc.getRoot();
        Hashtable t = new Hashtable();
        // Indexes the whole document from its root; a stored maximum larger than the one found is
        // kept, so new IDs do not reuse earlier ones.
        long maxID = index(t, root);

        Number maxStoredID = (Number) root.attributes.getTransientValue(MAX_ID_KEY);
        if (maxStoredID != null) {
            maxID = Math.max(maxStoredID.longValue(), maxID);
        }

        Enumeration e = t.keys();
        boolean foundProblem = false;

        try {
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                Object v = t.get(o);
                // Nodes without an ID each get the next number after maxID and are moved into this
                // node's document.
                if (o.equals("null key")) {
                    if (v instanceof Vector) {
                        Vector va = (Vector) v;
                        for (int j = 0; j < va.size(); j++) {
                            DocumentNode item = (DocumentNode) (va.get(j));
                            item.setID(maxID + 1);
                            item.setDocument(this.getDocument());
                            maxID++;
                        }
                    } else {
                        DocumentNode item = (DocumentNode) v;
                        item.setID(maxID + 1);
                        item.setDocument(this.getDocument());
                        maxID++;
                    }
                } else { // there is something in this tag
                    if (o instanceof Number) {

                        // For a shared ID, the first node whose document root is this node keeps
                        // the ID; later ones, and nodes with a different document root, get fresh
                        // IDs. For example, with a maximum of 7, two nodes with ID 3 become 3 and
                        // 8.
                        if (v instanceof Vector) {

                            Vector va = (Vector) v;
                            boolean hitRealRootYet = false;
                            for (int j = 0; j < va.size(); j++) {
                                DocumentNode item = (DocumentNode) va.get(j);
                                Object obj = item.getDocument().getRoot();
                                if (obj != null && !(obj instanceof DocumentNode)) {
                                    if (obj instanceof Number && ((Number) obj).intValue() == -1) {
                                        obj = null;
                                    } else {
                                        throw new ClassCastException("class type: " + obj.getClass().getName());
                                    }
                                }
                                DocumentNode supposedRoot = (DocumentNode) obj;
                                if (supposedRoot == this) {
                                    if (!hitRealRootYet) {
                                        hitRealRootYet = true;
                                    } else {
                                        // Only a second or later holder whose document root is
                                        // this node counts as a problem.
                                        foundProblem = true;
                                        item.setID(maxID + 1);
                                        item.setDocument(this.getDocument());
                                        maxID++;
                                    }
                                } else {
                                    item.setID(maxID + 1);
                                    item.setDocument(this.getDocument());
                                    maxID++;

                                }
                            }
                        } else if (v instanceof DocumentNode) {
                            ((DocumentNode) v).setDocument(getDocument());
                        } else {
                            throw new RuntimeException("Unexpected key (" + o.getClass().getName() + "): " + o);
                        }
                    } else {
                        throw new RuntimeException("Unexpected key (" + o.getClass().getName() + "): " + o);
                    }
                }
            }
        } finally {
            // The new maximum is stored even when the loop throws.
            root.attributes.setTransientValue(MAX_ID_KEY, new Long(maxID));
        }
        if (foundProblem) {
            System.out.println("ProofID: " + foundProblem);
        }
        return foundProblem;

    }

    /**
     * Keep track of version number.
     */
    protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads fields in the order writeObjectData writes them: version, attributes, child count,
        // then children.
        float oldVersion = in.readFloat();
        if (oldVersion != version) {
            throw new RuntimeException("Deserializing incorrect version: " + oldVersion);
        }
        attributes.readObjectData(in);
        // Runs after the attributes are read, so a stored parent ID can be resolved.
        resolveAttributeReferences();

        // A new vector replaces the old one, so the listener has to be attached to it again at the
        // end.
        children = new WatchableVector<DocumentNode>();
        int childrenCount = in.readInt();
        for (int i = 0; i < childrenCount; i++) {
            DocumentNode child = (DocumentNode) in.readObject();
            children.add(child);
            child.setParent(this);
        }

        attachListDataListener();
    }

    /**
     * When the "parent" attribute holds an ID, the node with that ID in this document becomes the
     * parent; the attributes are locked while this happens.
     */
    void resolveAttributeReferences() {

        synchronized (attributes) {
            Object p = attributes.getValue("parent");
            if (p instanceof Long) {
                long parentID = ((Long) p).longValue();

                setParent(getDocument().getObjectByID(parentID));
            }
        }

    }

    /**
     * Looks up the child at index first, then removes it at that position.
     */
    public final void remove(int index) {
        remove(getChildAt(index), index);
    }

    /**
     * Removes a child.  The child's parent is also reset.
     */
    public final void remove(DocumentNode node) {
        // A node that is not a child is silently ignored.
        int i = getIndex(node);
        if (i == -1) {
            return;
        }

        remove(node, i);
    }

    /**
     * Removes the child.
     **/
    protected void remove(DocumentNode node, int index) {
        // The vector entry goes first, so when setParent(null) calls back into this node's remove,
        // getIndex finds nothing and no second removal happens.
        children.remove(index);
        node.setParent(null);
    }

    public void removeAll() {
        // unset the parents:
        Iterator<DocumentNode> i = children.iterator();
        // Copies the children first because setParent(null) removes each child from the vector,
        // which would disturb iteration over it.
        Vector<DocumentNode> v = new Vector<DocumentNode>();
        while (i.hasNext()) {
            v.add(i.next());
        }
        for (int j = 0; j < v.size(); j++) {
            v.get(j).setParent(null);
        }

        // Empties whatever is still left in the vector.
        children.clear();
    }

    /**
     * Removes all the document nodes in c.
     **/
    public void removeAll(Collection<DocumentNode> c) {
        // Detaches only nodes whose parent is this one, which also removes them from the vector;
        // null and foreign entries are skipped, then removeAll clears any leftovers.
        Iterator<DocumentNode> i = c.iterator();
        while (i.hasNext()) {
            DocumentNode node = i.next();
            if (node != null && node.getParent() == this) {
                node.setParent(null);
            }
        }
        children.removeAll(c);
    }

    /**
     * Removes the subtree rooted at this node from its parent, making this node a root node. Same as
     * node.getParent().remove(node).
     */
    public void removeFromParent() {
        // A root node has nothing to leave.
        if (parent == null) {
            return;
        }
        parent.remove(this);
    }

    /**
     * Removing before any listener was added, or removing an unknown one, does nothing.
     */
    public void removeListDataListener(ListDataListener l) {
        if (listDataListeners == null) {
            return;
        }
        listDataListeners.remove(l);
    }

    /**
     * Replaces all the children with the newChildren objects.
     *
     * @param newChildren An array of new children replacing the existent children.
     */
    public final void replaceAll(DocumentNode[] newChildren, int newSize) {
        // Replaces the children without notifying any tree model.
        replaceAll(newChildren, newSize, null);
    }

    /**
     * Replaces all the children with the newChildren objects.
     *
     * @param newChildren An array of new children replacing the existent children.
     */
    public void replaceAll(DocumentNode[] newChildren, int newSize, DefaultTreeModel model) {
        // The IDs of the current children are passed as the IDs being replaced, so an incoming
        // node may take over the ID of the child it replaces.
        DocumentNodeUtils.guaranteeUniqueIDs(Arrays.asList(newChildren), getDocument(), DocumentNodeUtils
                .getAllIDs(children)); // ensure no clashes

        // clear out parents for nodes that aren't being replaced (important to
        // do this first):
        boolean changed = false;
        // Old children absent from newChildren are detached, which also removes them from the
        // vector.
        DocumentNode[] oldChildren = getChildArray();
        for (int i = 0; i < oldChildren.length; i++) {
            if (!ArrayUtils.contains(newChildren, oldChildren[i])) {
                oldChildren[i].setParent(null);
                changed = true;
            }
        }

        // set parents for the new ones:
        for (int i = 0; i < newSize; i++) {
            newChildren[i].setParent(this);
        }

        // changed reflects either a detached old child or a change the vector reports; only then
        // is the model told.
        changed = children.replaceAll(newChildren, 0, newSize) || changed;
        if (changed && model != null) {
            model.nodeStructureChanged(getTreeNodeView());
        }

    }

    /**
     * Sets the ID of this document node if no other node in the document uses it.
     *
     * @return true if this node now has the requested ID, false if the ID is taken by another node
     */
    public boolean requestID(long id) {
        // Returns true if this node already has the ID or takes it because it is free, and false
        // if another node holds it.
        Object obj = getDocument().getObjectByID(id, false);

        if (obj == this) {
            return true;
        } else if (obj == null) {
            setID(id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is used for keeping the order and selection of the tree the same (except for changes due to the modified
     * document).
     *
     * @param treeState an object from a prior call to createTreeState
     * @see #createTreeState
     */
    public void restoreTreeState(TreeState treeState, JTree tree) {
        // Restores order, selection and expansion.
        restoreTreeState(treeState, tree, true, true, true);
    }

    /**
     * This is used for keeping the order and selection state of the tree the same (except for changes due to the
     * modified document).
     *
     * @param treeState an object from a prior call to createTreeState
     * @see #createTreeState
     */
    public void restoreTreeState(TreeState treeState, JTree tree, boolean order, boolean selectedState,
                                 boolean expandedState) {
        if (!(treeState instanceof TreeState)) {
            throw new IllegalArgumentException(
                    "The tree state object must come from the createTreeState method.  This object is the wrong class: "
                            + treeState.getClass().getName());
        }
        TreeState t = treeState;
        // Restores onto this node's subtree using the given flags.
        t.restore(this, tree, order, selectedState, expandedState);
    }

    /**
     * Pairs with suspendListDataEvents on the same thread, then fires a CONTENTS_CHANGED covering
     * all children.
     */
    protected void resumeListDataEvents() {
        reservedThreads.remove(Thread.currentThread());
        children.fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, children.size());
        fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, 0, getChildCount());
    }

    /**
     * Sets whether the tree node view should hide the children of this node.
     *
     * @return true if the value has been changed; false if it was already set
     */
    public boolean setHidingChildrenInTreeNodeView(boolean b) {

        // An unchanged value fires nothing and returns false.
        if (hideChildrenInTreeNodeView == b) {
            return false;
        }

        hideChildrenInTreeNodeView = b;

        if (b) {
            firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.FALSE, Boolean.TRUE);
        } else {
            firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.TRUE, Boolean.FALSE);
        }

        return true;
    }

    /**
     * Changes the value of the "name" attribute.
     *
     * @see Localizable
     * @see #getName
     **/
    public boolean setName(String s) {
        // Always reports success once the name is stored.
        attributes.setName(s);
        return true;
    }

    /**
     * Sets the parent of this node, removing it from its previous parent and updating its document.
     *
     * @param node the new parent of this node
     **/
    private void setParent(DocumentNode node) {

        // The transient "parent" value is written even when the parent is unchanged, but
        // setTransientValue skips it on a locked node.
        setTransientValue("parent", node);

        if (parent == node) {
            return;
        }
        // The old parent's remove calls back into setParent(null), which finds this node already
        // gone from that vector and clears its document before the new parent is set.
        if (parent != null) {
            parent.remove(this);
        }

        parent = node;

        if (parent != null) {
            // Moves the whole subtree into the new parent's document; with no parent the subtree
            // leaves its document, and getDocument later creates a new one.
            setDocument(parent.getDocument());
        } else {
            setDocument(null);
        }
    }

    /**
     * Stored as a persistent attribute under USER_OBJECT.
     */
    public void setUserObject(Object object) {
        attributes.setValue(USER_OBJECT, object);
    }

    /**
     * Drops null entries, then sorts by tree position compared element by element.
     */
    public DocumentNode[] sortChildren(DocumentNode[] children) {

        int ctr = 0;
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof DocumentNode) {
                ctr++;
            }
        }

        DocumentNode[] t = new DocumentNode[ctr];
        ctr = 0;
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof DocumentNode) {
                t[ctr++] = children[i];
            }
        }

        Arrays.sort(t, new Comparator() {

            public int compare(Object o1, Object o2) {
                int[] positions1 = ((DocumentNode) o1).getTreePosition();
                int[] positions2 = ((DocumentNode) o2).getTreePosition();
                int max = positions1.length > positions2.length ? positions1.length : positions2.length;
                // When one position is a prefix of the other, the shorter sorts first. For
                // example, {1, 2} comes before {1, 2, 0}, and {0, 5} comes before {1}.
                for (int i = 0; i < max; i++) {

                    if (i >= positions1.length) {
                        return -1;
                    } else if (i >= positions2.length) {
                        return 1;
                    } else {
                        int diff = positions1[i] - positions2[i];
                        if (diff != 0) {
                            return diff;
                        }
                    }
                }

                return 0;
            }
        });

        return t;
    }

    /**
     * Each call adds another entry and each resume removes one, so nested calls need matching
     * resumes.
     */
    protected void suspendListDataEvents() {
        reservedThreads.add(Thread.currentThread());
    }

    /**
     * Moves each of the given children down as far as it will go.
     *
     * @param obj the nodes to move
     * @see #toFront
     * @see #toIndex
     **/
    public boolean toBack(DocumentNode[] obj, DefaultTreeModel model) {
        // Moves the selected children to the front of the list, index 0 first.
        Thread key = Thread.currentThread();
        boolean outermost = false;
        DocumentNode[] n = isolateSortedChildren(obj);
        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }
        if (!reservedThreads.contains(key)) {
            reservedThreads.add(key);
            outermost = true;
        }

        boolean changeOccurred = false;
        // Works from the last selected child, moving each to index 0 until moveDown fails. For
        // example, [A, B, C, D] with B and D gives [B, D, A, C].
        for (int i = n.length - 1; i >= 0; i--) {
            boolean b = true;
            while (b) {
                b = this.moveDown(n[i], model);
                if (b) {
                    changeOccurred = true;
                }
            }
        }
        if (outermost) {
            reservedThreads.remove(key);
            if (changeOccurred) {
                // One event covering the whole list after all moves are done.
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0,
                        getChildCount()));
            }
        }
        return changeOccurred;
    }

    /**
     * Listeners added through addListDataListener; null until the first registration.
     */
    private Vector<ListDataListener> listDataListeners = null;

    public static final String LOCKED_KEY = "locked";

    /**
     * Transient key holding the ID of the transaction currently working on this node.
     */
    public static final String CURRENT_COLLABORATION_TRANSACTION_ID_KEY = "current collaboration transaction id";

    /**
     * Lets setLocked store the flag unless a subclass says otherwise.
     */
    public boolean isLockable() {
        return true;
    }

    /**
     * A missing value means unlocked; a value that is not a Boolean throws ClassCastException.
     */
    public boolean isLocked() {
        Boolean b = (Boolean) getValue(LOCKED_KEY);
        if (b == null) {
            return false;
        } else {
            return b.booleanValue();
        }
    }

    /**
     * Equivalent to setValue(LOCKED_KEY, [locked]) if this node is lockable.
     **/
    public void setLocked(boolean locked) {
        // Nodes that are not lockable ignore the request.
        if (isLockable()) {
            setValue(LOCKED_KEY, new Boolean(locked));
        }
    }

    /**
     * Returns the value of the key in this node's attributes, or null.
     **/
    public Object getValue(String key) {
        // Reads this node's attributes only, with a null default.
        return getValue(key, (Object) null, false);
    }

    /**
     * @param defaultValue the value to return if none is found
     * @param consultDocument whether the value should be looked for in the underlying document's attributes first
     * @return The corresponding value from the document's attributes if consulted and present, otherwise the value of
     *         the key in this document node's attributes if there is one.  If there is no corresponding value, the
     *         default is returned (may be null).
     * @see #getBooleanValue
     * @see #getFloatValue
     * @see #getValue(String, boolean)
     * @see #getValue(String)
     **/
    protected Object getValue(String key, Object defaultValue, boolean consultDocument) {

        // The document's value wins when consulted, then this node's value, then the default; a
        // stored null cannot be told apart from a missing key.
        Object val = null;

        if (consultDocument && document != null) {
            val = document.getValue(key);
        }

        if (val == null) {
            val = attributes.getValue(key);
        }

        if (val == null) {
            val = defaultValue;
        }

        return val;
    }

    protected Map getValues() {
        return attributes.getValues();
    }

    protected final Object getValue(String key, boolean consultDocument) {
        return getValue(key, null, consultDocument);
    }

    protected void dumpValues() {
        attributes.dumpValues();
    }

    /**
     * Values that are not Numbers, including missing ones, give the default.
     */
    protected float getFloatValue(String key, float defaultValue, boolean consultDocument) {
        Object val = getValue(key, null, consultDocument);
        if (val instanceof Number) {
            return ((Number) val).floatValue();
        }
        return defaultValue;
    }

    /**
     * Values that are not Booleans give the default.
     */
    protected boolean getBooleanValue(String key, boolean defaultValue, boolean consultDocument) {
        Object val = getValue(key, null, consultDocument);
        if (val instanceof Boolean) {
            return ((Boolean) val).booleanValue();
        }
        return defaultValue;
    }

    /**
     * Assigns a transient value to the key, unless this node is locked.
     *
     * @return true if the value has actually been updated
     **/
    public boolean setTransientValue(String key, Object value) {
        // On a locked node nothing is stored and false is returned.
        return setTransientValue(key, value, false);
    }

    /**
     * @see #setTransientValue(String, Object)
     **/
    public boolean setTransientValue(String key, Object value, boolean ignoreLockedState) {
        // ignoreLockedState lets a caller store the value even on a locked node.
        return ignoreLockedState || !isLocked() ? attributes.setTransientValue(key, value) : false;
    }

    /**
     * Sets each of the transient values in the map.
     *
     * @param map the keys and values to set
     **/
    public void setTransientValues(Map map) {
        // Stores every entry without consulting the locked flag.
        attributes.setTransientValues(map);
    }

    /**
     * Assigns an object to the value of key.
     *
     * @return if the data has been actually changed
     * @see #getValue
     **/
    public boolean setValue(String key, Object obj) {
        // Persistent values are stored without consulting the locked flag.
        return attributes.setValue(key, obj);
    }

    /**
     * -1 means no transaction and is stored as null.
     */
    public void setCurrentTransactionID(long id) {
        if (id == -1) {
            setTransientValue(CURRENT_COLLABORATION_TRANSACTION_ID_KEY, null);
        } else {
            setTransientValue(CURRENT_COLLABORATION_TRANSACTION_ID_KEY, Long.valueOf(id));
        }
    }

    /**
     * A missing value reads back as -1.
     */
    public long getCurrentTransactionID() {
        Long id = (Long) getTransientValue(CURRENT_COLLABORATION_TRANSACTION_ID_KEY);
        if (id == null) {
            return -1;
        } else {
            return id.longValue();
        }
    }

    /**
     * Works from the first selected child, moving each to the end until moveUp fails. For example,
     * [A, B, C, D] with A and C gives [B, D, A, C].
     */
    public boolean toFront(DocumentNode[] obj, DefaultTreeModel model) {
        Thread key = Thread.currentThread();
        boolean outermost = false;
        DocumentNode[] n = isolateSortedChildren(obj);
        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }
        if (!reservedThreads.contains(key)) {
            reservedThreads.add(key);
            outermost = true;
        }

        boolean changeOccurred = false;
        for (int i = 0; i < n.length; i++) {
            boolean b = true;
            while (b) {
                b = this.moveUp(n[i], model);
                if (b) {
                    changeOccurred = true;
                }
            }
        }

        // Only the outermost call fires a single event over the whole list.
        if (outermost) {
            reservedThreads.remove(key);
            if (changeOccurred) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0,
                        getChildCount()));
            }
        }

        return changeOccurred;
    }

    /**
     * The selection is removed before the insertion point is computed, so index counts positions
     * among the remaining children.
     */
    public boolean toIndex(DocumentNode[] obj, int index, DefaultTreeModel model) {
        Thread key = Thread.currentThread();
        boolean outermost = false;
        DocumentNode[] n = isolateSortedChildren(obj);
        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }

        boolean changeOccurred = false;
        int i;

        // An empty array fails here with an index exception.
        i = getIndex(n[0]);
        // Nothing moves when the selection already sits contiguously starting at index; for
        // example, with index 2, children at 2 and 3 stay put, while 2 and 4 are moved.
        boolean noChange = i == index;

        for (int j = 1; j < n.length && noChange; j++) {
            if (getIndex(n[j]) != i + j) {
                noChange = false;
            }
        }

        if (!reservedThreads.contains(key)) {
            reservedThreads.add(key);
            outermost = true;
        }

        if (!noChange) {
            changeOccurred = true;
            TreePosition.removeNodeFromParent(model, n);
            TreePosition p = TreePosition.forChildIndex(this, index);
            p.insertNode(n, model, false);
        }

        if (outermost) {
            reservedThreads.remove(key);
            if (changeOccurred) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0,
                        getChildCount()));
            }
        }
        return changeOccurred;
    }

    /**
     * Falls back to the raw id field rather than getID, so a node with no assigned ID prints -1.
     */
    public String toString() {

        Object obj = attributes.getValue(NAME_KEY);
        if (obj == null) {
            return String.valueOf(id);
        } else {
            return obj.toString();
        }
    }


    /**
     * The base version only forwards to the children.
     */
    public void uncache() {
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode n = getChildAt(i);
            if (n instanceof DocumentNode) {
                n.uncache();
            }
        }
    }

    /**
     * The base version only forwards the locale to each child.
     */
    public void updateLocale(Locale l) {
        for (int i = 0; i < getChildCount(); i++) {
            DocumentNode child = getChildAt(i);
            child.updateLocale(l);
        }
    }

    /**
     * readObjectData reads these fields back in this order and rejects any other version.
     */
    protected void writeObjectData(ObjectOutputStream out) throws IOException {
        out.writeFloat(version);
        attributes.writeObjectData(out);
        int childrenCount = getChildCount();
        out.writeInt(childrenCount);
        for (int i = 0; i < childrenCount; i++) {
            out.writeObject(getChildAt(i));
        }
    }

    /**
     * Transient values come from the attributes and are kept apart from the persistent values
     * returned by getValue.
     */
    public Object getTransientValue(String key) {
        return attributes.getTransientValue(key);
    }

    public Map getTransientValues() {
        return attributes.getTransientValues();
    }

    /**
     * Delegates to the attributes and is separate from the document ID returned by getID.
     */
    public long getUniqueID() {
        return attributes.getUniqueID();
    }

}
