/*
 * Resolves each selected node to a text box, whether it is the text box itself, the box inside a
 * scroll pane, or the box inside a button group, and removes duplicates. It then applies a new
 * alignment to all of them through one TextVerticalAlignmentAction. The getter reads the leading
 * selection's box first and falls back to the first resolved box. An action listener refreshes the
 * controls after each alignment action.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.TextVerticalAlignmentAction;

/**
 * Edits the vertical text alignment of the text boxes in the selection.
 */

public abstract class TextVerticalAlignmentEditor extends Editor
{
    public TextVerticalAlignmentEditor(ApplicationFrame f)
    {
        super(f);
        
        getDocumentManager().addActionListener(
            new ActionManagerListener() {
                public void actionPerformed(ActionManagerEvent e)
                {
                    if (e.getSourceAction() instanceof TextVerticalAlignmentAction)
                        updateComponents();
                }
        });
    }    
    
    @Override
    public boolean acceptsSelection()
    {
        return acceptsAllInSelection(true);
    }

    @Override
    public boolean acceptsObject(DocumentNode obj)
    {
        // A node counts as accepted when it resolves to a text box, so buttons that hold one count
        // too.
        obj = getTextBox(obj);
        if (obj instanceof VisualTextBox)
            return true;

        return false;
    }

    /**
     * Only button groups are searched; other groups resolve to null. Children are scanned from
     * last to first, so the highest-index text box wins. A child scroll pane is unwrapped to its
     * first child before the test.
     */
    protected VisualTextBox getTextBox(Object obj)
    {
        if (obj instanceof VisualGroup)
        {
            VisualGroup vg = (VisualGroup) obj;
            if (vg.isButton())
            {
                for (int i = vg.getChildCount() - 1; i >= 0; i--)
                {
                    VisualMember m = (VisualMember) vg.getChildAt(i);
                    if (m instanceof VisualScrollPane)
                        m = (VisualMember) m.getChildAt(0);

                    if (m instanceof VisualTextBox)
                        return (VisualTextBox) m;
                }
            }
        }
        
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane) obj).getChildAt(0);

        if (obj instanceof VisualTextBox)
            return (VisualTextBox) obj;
        
        return null;
    }
    
    public VisualTextBox[] getTextBoxes()
    {
        Object[] obj = getSelectionModel().getSelection();

        int ctr = 0;

        // Each resolved box is compared with the earlier entries and nulled if it repeats. For
        // example, a selection of a button B and its own text box T resolves to [T, T], the second
        // becomes null, and the count is 1. A second pass then copies the non-null entries in
        // order.
        for (int i = 0; i < obj.length; i++)
        {
            obj[i] = getTextBox(obj[i]);
            
            for (int j = 0; j < i; j++)
            {
                if (obj[i] == obj[j])
                    obj[i] = null;
            }
            
            if (obj[i] != null)
                ctr++;
        }
        
        VisualTextBox[] tb = new VisualTextBox[ctr];
        ctr = 0;

        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] != null)
                tb[ctr++] = (VisualTextBox) obj[i];
        }
        return tb;
    }

    public void setVerticalTextAlignment(
        int alignment)
    {
        VisualTextBox[] tb = getTextBoxes();
        if (tb.length == 0)
            return;

        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null)
            return;

        try
        {
            Action.InitiatingActionContext actionContext = docEditor
                .getActionManager().newActionContext();
            TextVerticalAlignmentAction action = new TextVerticalAlignmentAction(actionContext,
                tb, alignment);
            // Sets the selection after the action to the selection captured before it, so applying
            // the action leaves the selection as it was.
            action.setSelectionAfterAction(action
                .getSelectionBeforeAction(actionContext));

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getVerticalTextAlignment()
    {   
        // The leading selection is resolved first; only if it yields no text box is the first box
        // from the whole selection used.
        Object obj = getSelectionModel().getLeadingSelection();
        obj = getTextBox(obj);

        if (obj == null)
        {
            Object[] t =  getTextBoxes();
            if (t.length > 0)
                obj = t[0];
        }
            
        if (obj == null)
        {   
            /*
             * Default value when no text box is selected.
             */ 
            return 1;
        }    
        
        return ((VisualTextBox) obj).getVerticalAlignment();
    }
}
