/*
 * Keeps a Swing tree's row selection and a document SelectionModel in step, and turns key presses
 * and name edits into document actions. Changes in the SelectionModel are posted to the event
 * thread, where updateSelectionModelRunnable rebuilds tree paths, while selections made in the
 * tree flow back through treeSelectionListener. Both directions raise the shared
 * adjustingSelection counter while they write, so the change they cause on the other side is
 * ignored instead of echoed back. Delete keys and name edits become RemoveAction and SetNameAction
 * performed through the editor's action manager, and performed rename or object-change actions
 * repaint the selected rows.
 */
package com.t4l.visual.swing;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.swing.BasicTree;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetNameAction;

import java.awt.Rectangle;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * VisualTree is intended to display the logical tree model
 * the VisualTree supports selection listening.
 */
abstract public class VisualTree extends BasicTree {
	/**
	 * Document-level selection mirrored by this tree; set once in initializeVisualTree and read by
	 * deletion and by both sync directions.
	 */
	SelectionModel selectionModel;
    VisualCanvasGroup root;
    /**
     * Supplies the action manager used for removing, renaming and the repaint listener.
     */
    DocumentEditor docEditor;
    public DocumentEditor getDocumentEditor() {
        return docEditor;
    }
    
    /**
     * Every constructor lets BasicTree build its model first and only then calls
     * initializeVisualTree, so the listeners attach to a tree that already has its model.
     */
    public VisualTree(Hashtable value, DocumentEditor docEditor, SelectionModel selectionModel) {
        super(value);
        initializeVisualTree(docEditor, selectionModel);
    }
    public VisualTree(Object[] value, DocumentEditor docEditor, SelectionModel selectionModel) {
        super(value);
        initializeVisualTree(docEditor, selectionModel);
    }
    public VisualTree(TreeModel newModel, DocumentEditor docEditor, SelectionModel selectionModel) {
        super(newModel);
        initializeVisualTree(docEditor, selectionModel);
    }
    public VisualTree(TreeNode root, boolean asksAllowsChildren, DocumentEditor docEditor, SelectionModel selectionModel) {
        super(root, asksAllowsChildren);
        initializeVisualTree(docEditor, selectionModel);
    }
    public VisualTree(TreeNode root, DocumentEditor docEditor, SelectionModel selectionModel) {
        super(root);
        initializeVisualTree(docEditor, selectionModel);
    }
    public VisualTree(Vector value, DocumentEditor docEditor, SelectionModel selectionModel) {
        super(value);
        initializeVisualTree(docEditor, selectionModel);
    }
    public VisualTree(DocumentEditor docEditor, SelectionModel selectionModel) {
        initializeVisualTree(docEditor, selectionModel);
    }
    
    /**
     * Repeats the delete handling of processKeyEvent; for Down it selects the row after the last
     * entry returned by getSelectionRows.
     */
    KeyListener keyListener = new KeyAdapter() {
        public void keyPressed (KeyEvent e) {
            int k = e.getKeyCode ();
            // Map delete, backspace or clear to delete the selection, and stop event
            if( k == KeyEvent.VK_DELETE || k == KeyEvent.VK_BACK_SPACE ||
                                            k == KeyEvent.VK_CLEAR ) {
                try {
                    // The event is consumed whether deleteSelection returns true or false; only an
                    // IllegalArgumentException leaves it unconsumed.
                    if( deleteSelection() );
                    e.consume();
                }
                catch (IllegalArgumentException ex) {
                    ErrorManager.println(ex);
                }
            }
            if(!e.isConsumed()) {
                int selindices[] = getSelectionRows();
                if(e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_KP_DOWN)
                    setSelectionRow(selindices[selindices.length-1]+1);
            }
        }
    };

	// BasicTree
    public void drop(DropTargetDropEvent  e, TreePosition   droppedPosition) {
    }
    public void drop(TreeNode[] droppedObject, TreePosition droppedPosition) {
    }
    /**
     * No per-node icon is supplied.
     */
    public Icon getIcon(TreeNode n) {
        return null;
    }
    protected void processKeyEvent(KeyEvent e) {
        // Only KEY_PRESSED is handled; typed and released events return here and never reach the
        // superclass.
        if(e.getID()!=KeyEvent.KEY_PRESSED) return;
		int k = e.getKeyCode ();
		// Map delete, backspace or clear to delete the selection, and stop event
		if( k == KeyEvent.VK_DELETE || k == KeyEvent.VK_BACK_SPACE ||
										k == KeyEvent.VK_CLEAR ) {
			try {
				if( deleteSelection() );
				e.consume();
			}
			catch (IllegalArgumentException ex) {
				ErrorManager.println(ex);
			}
		}
        if(!e.isConsumed()) {
            // Up and Down always end consumed inside doTreeUp and doTreeDown, so the superclass
            // never sees them.
            if(k==KeyEvent.VK_DOWN || k==KeyEvent.VK_KP_DOWN/*keypad down*/) {
                doTreeDown(e);
            }
            else if(k==KeyEvent.VK_UP || k==KeyEvent.VK_KP_UP/*keypad up*/) {
                doTreeUp(e);
            }
            else if(k==KeyEvent.VK_RIGHT || k==KeyEvent.VK_KP_RIGHT) {
                int selRows[] = getSelectionRows();
                if(selRows==null) selRows = new int[0];
                boolean expanded = false;
                // Rows are visited from last to first because expanding a row inserts rows below
                // it; going upward keeps the indices still to be visited valid. With rows 2 and 5
                // selected and collapsed, row 5 opens first and row 2 keeps its index.
                for(int i=selRows.length-1; i>=0; i--) {
                    if(((TreeNode)getPathForRow(selRows[i]).getLastPathComponent()).getChildCount()>0 &&
                            isExpanded(selRows[i]) == false) {
                        expandRow(selRows[i]);
                        expanded = true;
                    }
                }
                // If no selected row could be expanded, Right acts like Down.
                if(expanded)
                    e.consume();
                else
                    doTreeDown(e);
            }
            else if(k==KeyEvent.VK_LEFT || k==KeyEvent.VK_KP_LEFT) {
                int selRows[] = getSelectionRows();
                if(selRows==null) selRows = new int[0];
                boolean collapsed = false;
                // Same backward walk as for Right, so collapsing a lower row never shifts an
                // earlier index; if nothing collapses, Left acts like Up.
                for(int i=selRows.length-1; i>=0; i--) {
                    if(((TreeNode)getPathForRow(selRows[i]).getLastPathComponent()).getChildCount()>0 &&
                            isCollapsed(selRows[i]) == false) {
                        collapseRow(selRows[i]);
                        collapsed = true;
                    }
                }
                if(collapsed)
                    e.consume();
                else
                    doTreeUp(e);
            }
            // Keys not handled above, such as letters or Home, fall through to the default tree
            // handling.
            if(!e.isConsumed()) {
                super.processKeyEvent(e);
            }
        }
    }
    /**
     * Moves the selection to the row above the topmost selected row, clamped at row 0. With rows
     * {3,4} selected, Up gives {2} and Shift+Up gives {2,3,4}; with nothing selected the minimum
     * row -1 becomes -2 and is clamped to 0.
     */
    private void doTreeUp(KeyEvent e) {
        int selindices[] = getSelectionRows();
        if(selindices==null) selindices = new int[0];
        int newsel[] = new int[] {
            getMinSelectionRow()-1 };
        if(newsel[0]<0) newsel[0]=0;
        if(e.isShiftDown()) {
            int nsel[] = new int[selindices.length+1];
            nsel[0] = newsel[0];
            for(int i=1;i<nsel.length;i++) {
                nsel[i] = selindices[i-1];
            }
            newsel = nsel;
        }
        setSelectionRows(newsel);
        e.consume();
    }
    /**
     * Moves the selection to the row below the bottommost selected row, clamped to the last row.
     * With rows {3,4} selected, Down gives {5} and Shift+Down gives {3,4,5}; on the last row the
     * selection stays put.
     */
    private void doTreeDown(KeyEvent e) {
        int selindices[] = getSelectionRows();
        if(selindices==null) selindices = new int[0];
        int newsel[] = new int[] {
            getMaxSelectionRow()+1 };
        if(newsel[0]>=getRowCount()) newsel[0]=getRowCount()-1;
        if(e.isShiftDown()) {
            int nsel[] = new int[selindices.length+1];
            nsel[nsel.length-1] = newsel[0];
            for(int i=0;i<nsel.length-1;i++) {
                nsel[i] = selindices[i];
            }
            newsel = nsel;
        }
        setSelectionRows(newsel);
        e.consume();
    }
    /**
     * initializeVisualTree
     * 
     * @param docEditor
     * @param selectionModel
     */
    private void initializeVisualTree(DocumentEditor docEditor, SelectionModel selectionModel) {
        this.docEditor = docEditor;
        this.selectionModel = selectionModel;

        // Listen to selection changes in the SelectionModel
	 	selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
        		SwingUtilities.invokeLater(updateSelectionModelRunnable);
			}
		});
		// Repaint the selected rows when names or objects change
		docEditor.getActionManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Object src = e.getSourceAction();
				if(src instanceof SetNameAction || src instanceof ChangeObjectsAction) {
                    int[] sel = getSelectionRows();
                    Rectangle repaint = null;
                    if(sel!=null && sel.length>0) {
                        for(int i=0; i<sel.length; i++) {
                            if(repaint==null)
                                repaint = getRowBounds(sel[i]);
                            else
                                repaint = repaint.union(getRowBounds(sel[i]));
                        }
                    }
                    if(repaint!=null)
                        repaint(repaint);
				}
			}
		});
		// Tree-to-document syncing is attached last, after both document listeners are in place.
		getSelectionModel().addTreeSelectionListener(treeSelectionListener);            
	}
    
	/**
	 * Delete the selected nodes
	 * 
	 * @return true if successfully deleted
	 */
	public boolean deleteSelection() {
		// Builds the removal from the document selection, then walks upward from the row above the
		// lead to find the first row whose node is not selected. With the lead on row 5 and rows 4
		// and 5 selected, row 4 is skipped and row 3 becomes the selection after the removal. If
		// no such row exists, no after-action selection is set.
		try {
            RemoveAction removeAction = new RemoveAction(docEditor.getActionManager().newActionContext(), selectionModel.getSelection());
            //Select the nearest unselected row above the lead after removing
            int r = getLeadSelectionRow()-1;
            TreePath path = null;
            while(r>=0) {
                path = getPathForRow(r);
                if(path==null)
                    continue;
                // Relies on every tree row being a DocumentNode.TreeNodeView.
                DocumentNode node = ((DocumentNode.TreeNodeView)path.getLastPathComponent()).getDocumentNode();
                DocumentNode[] nodes = new DocumentNode[] { node };

                // Membership is checked against the editor's selection model, not the
                // selectionModel field.
                if(docEditor.getSelectionModel().contains(node)==false) {
                    removeAction.setSelectionAfterAction(nodes);
                    break;
                }
                r--;
            }
			docEditor.getActionManager().perform(removeAction);
		}
		catch (LockedException ex) {
			ex.printStackTrace();
			// Returns false only when the action manager is locked; otherwise true once the action
			// is performed.
			return false;
		}
		return true;
    }

    
    // Editing names
    public boolean isEditingNameSupported() {
        return true;
    }
    public void setName(TreeNode node, String newName, Object eventKey) {
        // Only rows that wrap a DocumentNode can be renamed; any other TreeNode raises an
        // exception.
        if(!(node instanceof DocumentNode.TreeNodeView))
            throw new RuntimeException("Cannot accept generic TreeNode instance");
        DocumentNode n = ((DocumentNode.TreeNodeView)node).getDocumentNode();
        try {
            // The rename goes through the action manager, and the listener in initializeVisualTree
            // then repaints the selected rows; eventKey is passed on to the action unchanged.
            SetNameAction action = new SetNameAction(docEditor.getActionManager().newActionContext(), new DocumentNode[] { n }, newName, eventKey );
            docEditor.getActionManager().perform(action);
        }
        catch (LockedException ex) {
            // A LockedException is printed and not rethrown, so callers get no signal that the
            // rename was not performed.
            ex.printStackTrace();
        }
    }


    /**
     * When the selection model changes, update the tree JTree
     * rebuilding a path to all the nodes in the selection model
     */
    public Runnable updateSelectionModelRunnable = new Runnable() {
        // Scratch list reused across runs and cleared after each one.
        Vector pendingPaths = new Vector();
        public void run() {
            // Skips the run while tree-to-document syncing is writing, so its own model change is
            // not pushed back into the tree.
            if(adjustingSelection>0) return;
            DocumentNode[] selection = selectionModel.getSelection();
            if(selection==null || selection.length==0) {
                setSelectionPath(null);
            }
            else {
                TreePath leadPath = null;
                TreePath treePath = null;
                DocumentNode lead = selectionModel.getLeadingSelection();
                for(int i=0; i<selection.length; i++) {
                    DocumentNode node = selection[i];
                    // Nodes with no path from the tree root are left out of the tree selection.
                    treePath = TreePosition.getTreeNodePath(node.getTreeNodeView(), getRoot());
                    if(treePath!=null) {
                        if(node==lead) leadPath = treePath;
                        pendingPaths.add(treePath);
                    }
                }
                // The counter stays raised for these writes, and the finally block lowers it even
                // if one of them throws, so treeSelectionListener ignores the events they fire.
                adjustingSelection++;
                try {
                    setSelectionPaths((TreePath[]) pendingPaths.toArray(new TreePath[pendingPaths.size()]));
                    // The lead is assigned after setSelectionPaths so the model's leading node
                    // ends up as the tree's lead path, cleared first and then set.
                    if(leadPath!=null) {
                        setLeadSelectionPath(null);
                        setLeadSelectionPath(leadPath);                        
                    }
                }
                finally {
                    adjustingSelection--;
                }
                pendingPaths.clear();
                // Scrolling only happens when the leading node has a path in the tree.
                if(leadPath!=null) {
                    scrollPathToVisible(leadPath);
                }
            }
        }  
    };
    /**
     * Above zero while one sync direction is writing; both directions check it and return early. A
     * count rather than a flag lets nested raises and lowers balance.
     */
    private int adjustingSelection = 0;

    private final TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
        public void valueChanged(final TreeSelectionEvent e) {
            if(adjustingSelection>0) return; // ignore when we are changing selection intentionally from SelectionModel
            adjustingSelection++;                    
            // A null tree selection becomes an empty array, which clears the document selection.
            TreePath selectionPaths[] = getSelectionPaths();
            if(selectionPaths==null) selectionPaths = new TreePath[0];
            DocumentNode selection[] = new DocumentNode[selectionPaths.length];
            TreePath leadingPath = getLeadSelectionPath();
            boolean leadCorrect = false;
            for(int i=0;i<selectionPaths.length;i++) {
                // Tracks whether the tree's lead path is one of the selected paths.
                if(selectionPaths[i].equals(leadingPath)) leadCorrect = true;
                selection[i] = ((DocumentNode.TreeNodeView)selectionPaths[i].getLastPathComponent()).getDocumentNode();
            }
            selectionModel.setSelection(selection);
            // If the tree's lead is part of the selection it becomes the document lead; otherwise
            // the tree lead is moved to the path of the document's current leading node, found
            // from the root's DocumentNode.
            if(leadCorrect) {
                selectionModel.setLeadingSelection(((DocumentNode.TreeNodeView)leadingPath.getLastPathComponent()).getDocumentNode());
            } else {
                setLeadSelectionPath(TreePosition.getPath(selectionModel.getLeadingSelection(), ((DocumentNode.TreeNodeView)getModel().getRoot()).getDocumentNode()));
            }
            adjustingSelection--;
        }
    };
}
