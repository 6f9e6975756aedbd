/*
 * Keeps an ordered, duplicate-free list of selected nodes and a leading node that is one of them
 * or null. setSelection is the one method that changes the list; addObjects and removeObjects
 * build a new array from a snapshot and pass it there. Each change tells the pre-change listeners,
 * then updates node flags and the list under the model's lock, then tells the change listeners,
 * with both listener rounds run outside the lock.
 */
package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A selection model that keeps the selected nodes in a list, marks them as selected and tells
 * its listeners before and after each change.
 */
public class SimpleSelectionModel extends SelectionModel
{
    private final List<DocumentNode> selection = new ArrayList<DocumentNode>();

    private DocumentNode leadingSelection;

    private final Vector<SelectionListener> listeners = new Vector<SelectionListener>();

    private final Vector<SelectionListener> preListeners = new Vector<SelectionListener>();

    public SimpleSelectionModel()
    {
    }

    public void addChangeListener(SelectionListener listener)
    {
        // A listener added twice is kept once, so it is told once per change.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeChangeListener(SelectionListener listener)
    {
        listeners.remove(listener);
    }

    public void addPreChangeListener(SelectionListener listener)
    {
        if (!preListeners.contains(listener))
            preListeners.add(listener);
    }

    public void removePreChangeListener(SelectionListener listener)
    {
        preListeners.remove(listener);
    }

    /** A null array clears the selection; null entries and repeats are left out. */
    public boolean setSelection(DocumentNode[] nodes)
    {
        List<DocumentNode> newList = new ArrayList<DocumentNode>();
        if (nodes != null)
            for (DocumentNode node : nodes)
                if (node != null && !newList.contains(node))
                    newList.add(node);

        DocumentNode[] oldSelection;
        synchronized (this)
        {
            // List.equals compares order, so the same nodes in a new order count as a change and
            // are fired.
            if (newList.equals(selection))
                return false;
            oldSelection = getSelection();
        }
        DocumentNode[] newSelection = newList.toArray(new DocumentNode[newList.size()]);
        // Pre-change listeners run before any node flag or list entry has changed.
        fire(preListeners, oldSelection, newSelection);

        synchronized (this)
        {
            // Only nodes that leave the selection are cleared; every node in the new list is
            // marked, including those already selected.
            for (DocumentNode node : selection)
                if (!newList.contains(node))
                    node.setSelected(false);
            for (DocumentNode node : newList)
                node.setSelected(true);
            selection.clear();
            selection.addAll(newList);
            // The leading node stays while it is still selected: with [A, B] and B leading,
            // setting [C, B] keeps B, setting [C] makes C leading, and an empty selection makes it
            // null.
            if (leadingSelection == null || !selection.contains(leadingSelection))
                leadingSelection = selection.size() > 0 ? selection.get(0) : null;
        }
        fire(listeners, oldSelection, newSelection);
        return true;
    }

    private void fire(Vector<SelectionListener> list, DocumentNode[] oldSelection, DocumentNode[] newSelection)
    {
        // Listeners are copied first so one may add or remove listeners while being told; a
        // RuntimeException from one is logged and the rest are still told.
        SelectionListener[] array = list.toArray(new SelectionListener[list.size()]);
        for (SelectionListener l : array)
        {
            try
            {
                l.selectionChanged(this, oldSelection, newSelection);
            }
            catch (RuntimeException e)
            {
                ErrorManager.println(e);
            }
        }
    }

    public synchronized int getSelectionSize()
    {
        return selection.size();
    }

    public synchronized DocumentNode[] getSelection()
    {
        return selection.toArray(new DocumentNode[selection.size()]);
    }

    public synchronized DocumentNode getLeadingSelection()
    {
        return leadingSelection;
    }

    public synchronized boolean contains(DocumentNode[] nodes)
    {
        // An empty array answers true; a null array throws NullPointerException from
        // Arrays.asList.
        return selection.containsAll(Arrays.asList(nodes));
    }

    /** The leading node must be selected; returns false otherwise. */
    public boolean setLeadingSelection(DocumentNode object)
    {
        DocumentNode[] current;
        synchronized (this)
        {
            if (object != null && !selection.contains(object))
                return false;
            // A null object passes the check above and clears the leading node; setting the
            // current leading node again returns true without telling listeners.
            if (leadingSelection == object)
                return true;
            leadingSelection = object;
            current = getSelection();
        }
        // Only change listeners are told, with the same array as old and new selection.
        fire(listeners, current, current);
        return true;
    }

    /** The selected nodes that have no selected descendant. */
    public DocumentNode[] getLeafObjects()
    {
        return DocumentNodeUtils.filterLeafObjects(getSelection());
    }

    public void addObjects(DocumentNode[] nodes)
    {
        List<DocumentNode> list = new ArrayList<DocumentNode>(Arrays.asList(getSelection()));
        list.addAll(Arrays.asList(nodes));
        // New nodes go after the current ones; setSelection drops repeats, so adding nodes already
        // selected changes nothing and fires nothing.
        setSelection(list.toArray(new DocumentNode[list.size()]));
    }

    public void removeObjects(DocumentNode[] nodes)
    {
        List<DocumentNode> list = new ArrayList<DocumentNode>(Arrays.asList(getSelection()));
        list.removeAll(Arrays.asList(nodes));
        setSelection(list.toArray(new DocumentNode[list.size()]));
    }
}
