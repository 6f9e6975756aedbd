package com.t4l.tree.swing;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.TreePosition;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A JTree over TreeNode views of document nodes. Subclasses supply the icons, the renaming of
 * nodes and what happens to nodes dropped on the tree; BasicTree turns a drop point into a
 * TreePosition and a finished name edit into a setName call.
 */
public abstract class BasicTree extends JTree {

	/** The nodes of a drag started in this tree, or null when no such drag is running. */
	private TreeNode[] draggedNodes = null;

	public BasicTree() {
		super();
		// Every constructor ends here, so each gets the renderer, the editor and drag and drop.
		initializeBasicTree();
	}

	public BasicTree(Hashtable value) {
		super(value);
		initializeBasicTree();
	}

	public BasicTree(Object[] value) {
		super(value);
		initializeBasicTree();
	}

	public BasicTree(TreeModel newModel) {
		super(newModel);
		initializeBasicTree();
	}

	public BasicTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		initializeBasicTree();
	}

	public BasicTree(TreeNode root) {
		super(root);
		initializeBasicTree();
	}

	public BasicTree(Vector value) {
		super(value);
		initializeBasicTree();
	}

	/** Called when something from outside this tree is dropped at droppedPosition. */
	public abstract void drop(DropTargetDropEvent e, TreePosition droppedPosition);

	/** Called when nodes dragged from this tree are dropped at droppedPosition. */
	public abstract void drop(TreeNode[] droppedObject, TreePosition droppedPosition);

	/** The icon drawn for n, or null for the default icon. */
	public abstract Icon getIcon(TreeNode n);

	public abstract boolean isEditingNameSupported();

	/** Renames node; eventKey groups edits that belong together, or is null. */
	public abstract void setName(TreeNode node, String newName, Object eventKey);

	public TreeNode getRoot() {
		return (TreeNode) getModel().getRoot();
	}

	/**
	 * Runs inside the constructor, so a subclass's isEditingNameSupported and getIcon are called
	 * before that subclass's own fields are initialized.
	 */
	private void initializeBasicTree() {
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if (value instanceof TreeNode) {
					Icon icon = BasicTree.this.getIcon((TreeNode) value);
					if (icon != null)
						setIcon(icon);
				}
				return this;
			}
		};
		setCellRenderer(renderer);
		setCellEditor(new DefaultTreeCellEditor(this, renderer, new NameEditor()));
		// Read only once. isPathEditable and NameEditor check isEditingNameSupported again for
		// each edit.
		setEditable(isEditingNameSupported());

		// Drag and drop needs a display; without one the tree is built without it.
		if (GraphicsEnvironment.isHeadless())
			return;
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE,
				new DragGestureListener() {
					public void dragGestureRecognized(DragGestureEvent e) {
						TreePath[] paths = getSelectionPaths();
						// No drag starts while a name is being edited.
						if (paths == null || paths.length == 0 || isEditing())
							return;
						TreeNode[] nodes = new TreeNode[paths.length];
						for (int i = 0; i < paths.length; i++)
							nodes[i] = (TreeNode) paths[i].getLastPathComponent();
						// Set before startDrag, so that a drop on this same tree sees it.
						draggedNodes = nodes;
						e.startDrag(DragSource.DefaultMoveDrop, new NodesTransferable(nodes), new DragSourceAdapter() {
							public void dragDropEnd(DragSourceDropEvent dsde) {
								// Cleared when the drag ends anywhere, so a later drop from
								// outside is not taken for an internal one.
								draggedNodes = null;
							}
						});
					}
				});

		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			public void drop(DropTargetDropEvent e) {
				TreePosition position = getDropPosition(e.getLocation());
				if (position == null) {
					e.rejectDrop();
					return;
				}
				// draggedNodes is set only when the drag started in this tree. The nodes are
				// handed over directly, and the transferable is never read.
				if (draggedNodes != null) {
					TreeNode[] nodes = draggedNodes;
					// Cleared first, so if the drop throws no stale drag stays behind.
					draggedNodes = null;
					e.acceptDrop(DnDConstants.ACTION_MOVE);
					BasicTree.this.drop(nodes, position);
					e.dropComplete(true);
				}
				else {
					// The subclass must accept or reject the event itself.
					BasicTree.this.drop(e, position);
				}
			}
		});
	}

	/**
	 * Only nodes that can be renamed are editable, and only when the tree supports editing
	 * names at all.
	 */
	public boolean isPathEditable(TreePath path) {
		if (!isEditingNameSupported())
			return false;
		Object node = path.getLastPathComponent();
		// Views decide node by node; any other node falls back to JTree's rule.
		if (node instanceof DocumentNodeInterface.TreeNodeView)
			return ((DocumentNodeInterface.TreeNodeView) node).isRenameable();
		return super.isPathEditable(path);
	}

	/**
	 * The place a drop at p lands: before the row under p when p is in its upper half, else
	 * after it. Below the last row it is after the last child of the root. Null when the tree
	 * does not hold document nodes.
	 */
	protected TreePosition getDropPosition(Point p) {
		TreeNode root = getRoot();
		// Returning null makes the drop listener reject the drop.
		if (!(root instanceof DocumentNode.TreeNodeView))
			return null;
		int row = getRowForLocation(p.x, p.y);
		// Outside any row, the nearest row is used instead.
		if (row < 0)
			row = getClosestRowForLocation(p.x, p.y);
		Rectangle bounds = (row < 0) ? null : getRowBounds(row);
		// An empty tree, or a point below the nearest row, appends a child to the root.
		if (bounds == null || p.y >= bounds.y + bounds.height)
			return TreePosition.forNewChild(((DocumentNode.TreeNodeView) root).getDocumentNode());
		Object last = getPathForRow(row).getLastPathComponent();
		if (!(last instanceof DocumentNode.TreeNodeView))
			return null;
		DocumentNode node = ((DocumentNode.TreeNodeView) last).getDocumentNode();
		// The root cannot get siblings, so a drop on its row adds a child to it.
		if (node.getParent() == null)
			return TreePosition.forNewChild(node);
		// Example: for a row at y 40 with height 20, points at y 40 to 49 drop before the row and
		// 50 to 59 after it.
		if (p.y < bounds.y + bounds.height / 2)
			return TreePosition.forPreviousSibling(node);
		return TreePosition.forSibling(node);
	}

	/**
	 * The text editor for names. A finished edit goes to setName instead of to the tree model,
	 * so the rename is done by the subclass; the editor itself is then cancelled.
	 */
	class NameEditor extends DefaultCellEditor {
		NameEditor() {
			super(new JTextField());
		}

		public boolean isCellEditable(EventObject e) {
			// Also checks whether editing is supported at the moment of each edit, not only at
			// construction.
			return isEditingNameSupported() && super.isCellEditable(e);
		}

		public boolean stopCellEditing() {
			TreePath path = getEditingPath();
			Object value = getCellEditorValue();
			// Cancelling before setName means the tree model never receives the value; the
			// subclass does the rename.
			cancelCellEditing();
			if (path != null && value != null && path.getLastPathComponent() instanceof TreeNode)
				setName((TreeNode) path.getLastPathComponent(), value.toString(), null);
			// Always true, so editing ends even if setName refuses the name.
			return true;
		}
	}

	/** Carries the dragged nodes; only used inside this program. */
	static class NodesTransferable implements Transferable {
		static final DataFlavor NODES_FLAVOR = new DataFlavor(TreeNode[].class, "Tree nodes");

		TreeNode[] nodes;

		NodesTransferable(TreeNode[] nodes) {
			this.nodes = nodes;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { NODES_FLAVOR };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return NODES_FLAVOR.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			// Only NODES_FLAVOR is supported; any other flavor throws.
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			return nodes;
		}
	}
}
