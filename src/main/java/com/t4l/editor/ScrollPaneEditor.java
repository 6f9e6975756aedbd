package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;

import javax.swing.JComponent;

/** Base class for editors that show or hide the scroll bars of selected scroll panes.
 */

public abstract class ScrollPaneEditor extends Editor {

    /**
     Constructor providing the ApplicationFrame to this Editor.
     */

    public ScrollPaneEditor(ApplicationFrame appFrame) {
        // The scroll pane controls are refreshed only after scroll pane changes.
        super(appFrame);

        getDocumentManager().addActionListener(new ActionManagerListener() {
            public void actionPerformed(ActionManagerEvent e) {
                Object src = e.getSourceAction();
                if (src instanceof ChangeScrollPaneAction) {
                    ScrollPaneEditor.this.updateComponents();
                }
            }
        });
    }

    public abstract JComponent[][] getComponents();

    public abstract void updateComponents();

    /**
     * Sets the visibility of vertical scroll bars in the currently selected objects.
     */
    public void setVerticalScrollBarVisible(boolean vertical) {
        DocumentEditor docEditor = getDocumentEditor();
        try {
            // getSetVerticalScrollBarVisibleAction returns null when there is no document editor;
            // in that case docEditor is also null here, and the resulting exception is caught and
            // printed.
            Action action = getSetVerticalScrollBarVisibleAction(getDocumentEditor(), vertical);
            docEditor.getActionManager().perform(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns a ChangeScrollPaneAction that sets the visibility of vertical scroll bars in the selection, or null if
     there is no document editor. */
    public static Action getSetVerticalScrollBarVisibleAction(DocumentEditor docEditor, boolean vertical)
            throws LockedException {
        if (docEditor == null) return null;
        return new ChangeScrollPaneAction(docEditor.getActionManager().newActionContext(),
                docEditor.getSelectionModel().getSelection(), ChangeScrollPaneAction.TYPE_TOGGLE_VERTICAL_SCROLLBAR, vertical);
    }

    /**
     * Sets the visibility of horizontal scroll bars in the currently selected objects.
     */
    public void setHorizontalScrollBarVisible(boolean horizontal) {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) return;
        try {
            ChangeScrollPaneAction action = new ChangeScrollPaneAction(docEditor.getActionManager().newActionContext(),
                    docEditor.getSelectionModel().getSelection(), ChangeScrollPaneAction.TYPE_TOGGLE_HORIZONTAL_SCROLLBAR, horizontal);
            docEditor.getActionManager().perform(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tests if the leading selection has vertical scroll bars. If the selection is a text box, then uses its parent.
     */
    public boolean isVerticalScrollBarVisible() {
        DocumentEditor docEditor = getDocumentEditor();
        return isVerticalScrollBarVisible(docEditor);
    }

    public static boolean isVerticalScrollBarVisible(DocumentEditor docEditor) {
        if (docEditor == null) return false;
        SelectionModel selectionModel = docEditor.getSelectionModel();
        Object leading = selectionModel.getLeadingSelection();
        // A selected text box is checked through its parent scroll pane. The horizontal check
        // does the same.
        if (leading instanceof VisualTextBox) leading = ((VisualTextBox) leading).getParent();
        if (leading instanceof VisualScrollPane) {
            return ((VisualScrollPane) leading).isVerticalScrollBarVisible();
        }
        return false;
    }

    /**
     * Tests if the leading selection is a scroll pane with horizontal scroll bars.
     */
    public boolean isHorizontalScrollBarVisible() {
        DocumentEditor docEditor = getDocumentEditor();
        return isHorizontalScrollBarVisible(docEditor);
    }

    /**
     * Tests if the leading selection is a scroll pane with horizontal scroll bars.
     */
    public static boolean isHorizontalScrollBarVisible(DocumentEditor docEditor) {
        if (docEditor == null) return false;
        SelectionModel selectionModel = docEditor.getSelectionModel();
        Object leading = selectionModel.getLeadingSelection();
        if (leading instanceof VisualTextBox) leading = ((VisualTextBox) leading).getParent();
        if (leading instanceof VisualScrollPane) {
            return ((VisualScrollPane) leading).isHorizontalScrollBarVisible();
        }
        return false;
    }


    /**
     Returns true if every selected leaf object, or its parent, is accepted by this editor.
     */

    public boolean acceptsSelection() {
        // Each leaf passes when it is accepted itself or its direct parent is accepted, which lets
        // text boxes inside scroll panes pass.
        Object[] leaves = getSelectionModel().getLeafObjects();
        for (int i = 0; i < leaves.length; i++) {
            boolean okay = false;
            DocumentNode leaf = (DocumentNode) leaves[i];
            DocumentNode parent = leaf.getParent();
            if (acceptsObject(leaf) || (parent != null && acceptsObject(parent)))
                okay = true;
            if (!okay) return false;
        }
        return true;
    }

    /**
     Returns true if the object is an instance of VisualScrollPane.
     */

    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualScrollPane) {
            DocumentNode scrollPane = obj;
            return true;
        }
        return false;
    }

}
