/*
 * Defines an abstract selection of document nodes: subclasses supply the storage, leading
 * selection, listeners and the array-based set, add, remove and contains operations. The final
 * helpers here wrap a single node or a Collection into an array and delegate to those array forms,
 * so subclasses implement each operation once. getSelection(Class) filters the current selection
 * by runtime type.
 */
package com.t4l.doc;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.lang.reflect.Array;
import java.util.Collection;

public abstract class SelectionModel
{
    public abstract void addChangeListener(SelectionListener listener);

    public abstract void removeChangeListener(SelectionListener listener);

    public abstract void addPreChangeListener(SelectionListener listener);

    public abstract void removePreChangeListener(SelectionListener listener);

    public abstract boolean setSelection(DocumentNode[] nodes);

    public abstract int getSelectionSize();

    public abstract DocumentNode[] getSelection();

    /**
     * Makes two passes: it counts the matches, then fills an array whose component type is the
     * requested class, so callers can cast the result to that type's array. For example, 3
     * selected nodes with 2 instances of type give a length-2 array of type. The final cast
     * requires type to be DocumentNode or a subtype of it.
     */
    public DocumentNode[] getSelection(Class type)
    {
        DocumentNode[] selection = getSelection();

        int ctr = 0;
        for (int i = 0; i < selection.length; i++)
        {
            if (type.isInstance(selection[i]))
                ctr++;
        }

        Object[] array = (Object[]) Array.newInstance(type, ctr);

        ctr = 0;
        for (int i = 0; i < selection.length; i++)
        {
            if (type.isInstance(selection[i]))
                array[ctr++] = selection[i];
        }

        return (DocumentNode[]) array;
    }

    public abstract DocumentNode getLeadingSelection();

    /**
     * Checks if all the passed nodes are also selected.
     *
     * Sub-class must override this method.
     *
     * @param nodes the nodes to check
     */
    public abstract boolean contains(DocumentNode[] nodes);

    public abstract boolean setLeadingSelection(DocumentNode object);

    public abstract DocumentNode[] getLeafObjects();

    public abstract void addObjects(DocumentNode[] nodes);

    public abstract void removeObjects(DocumentNode[] nodes);

    public final void addObject(DocumentNode singleObject)
    {
        addObjects(new DocumentNode[] { singleObject });
    }

    public final void addObjects(Collection nodesToAdd)
    {
        addObjects(DocumentNodeUtils.toDocumentNodeArray(nodesToAdd));
    }

    public final boolean contains(DocumentNode singleObject)
    {
        return contains(new DocumentNode[] { singleObject });
    }

    public final boolean contains(Collection nodes)
    {
        return contains(DocumentNodeUtils.toDocumentNodeArray(nodes));
    }

    public final void removeObject(DocumentNode singleObject)
    {
        removeObjects(new DocumentNode[] { singleObject });
    }

    public final void removeObjects(Collection nodesToRemove)
    {
        removeObjects(DocumentNodeUtils.toDocumentNodeArray(nodesToRemove));
    }

    /**
     * Replaces the whole selection with just this node and returns setSelection's result.
     */
    public final boolean setSingleSelection(DocumentNode singleSelectedObject)
    {
        return setSelection(new DocumentNode[] { singleSelectedObject });
    }
}
