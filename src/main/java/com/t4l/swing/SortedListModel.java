/*
 * Keeps its elements in comparator order by sorting the whole backing Vector inside
 * fireContentsChanged, which each mutating method calls after it changes the list. Each change
 * reports the range from 0 to the size, so views redraw every row rather than one insertion point.
 */
package com.t4l.swing;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.NaturalStringComparator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * A list model that keeps its elements sorted with a comparator.
 */
public class SortedListModel extends AbstractListModel {
    /**
     * Shared default for all instances; setComparator replaces it for one model.
     */
    public static NaturalStringComparator DEFAULT_COMPARATOR = new NaturalStringComparator();



    private static final long serialVersionUID=1;
    List model;
    Comparator comparator = DEFAULT_COMPARATOR;

    public Comparator getComparator() {
        return comparator;
    }

    /**
     * Takes effect at the next change, since sorting happens only when a contents-changed event
     * fires; null keeps insertion order.
     */
    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }


    public SortedListModel(){
        model = new Vector();
    }

    public int indexOf(Object o) {
        return model.indexOf(o);
    }

    public int getSize() {
        return model.size();
    }

    /**
     * Returns null for an index at or past the end; a negative index throws from the array access.
     * Each call copies the list with toArray.
     */
    public Object getElementAt(int index) {
        if(model.size() <= index) return null;
        return model.toArray()[index];
    }

    public void add(Object element) {
        // While debugging, a call made off the event thread prints a stack trace, but the add
        // still proceeds.
        if(Debugger.isDebugging() && !SwingUtilities.isEventDispatchThread()) {
            Thread.dumpStack();
        }

        if (model.add(element)) {
            fireContentsChanged(this, 0, getSize());
        }
    }

    public void addAll(Object []elements){
        if(Debugger.isDebugging() && !SwingUtilities.isEventDispatchThread()) {
            Thread.dumpStack();
        }

        Collection co = Arrays.asList(elements);
        model.addAll(co);
        fireContentsChanged(this, 0, getSize());
    }

    public void clear(){
        model.clear();
        fireContentsChanged(this, 0, getSize());
    }

    public boolean contains(Object element) {
        return model.contains(element);
    }

    public Object firstElement(){
        if(model.size() == 0) return null;
        return model.get(0);
    }

    /**
     * Returns the backing list's iterator, so removing through it changes the model without
     * sorting or notifying listeners.
     */
    public Iterator iterator(){
        return model.iterator();
    }

    public Object lastElement(){
        if(model.size() == 0) return null;
        return model.get(model.size()-1);
    }

    public boolean removeElement(Object element){
        if(Debugger.isDebugging() && !SwingUtilities.isEventDispatchThread()) {
            Thread.dumpStack();
        }

        boolean removed = model.remove(element);
        if (removed) {
            fireContentsChanged(this, 0, getSize());
        }

        return removed;
    }

    public void removeAllElements() {
        if(Debugger.isDebugging() && !SwingUtilities.isEventDispatchThread()) {
            Thread.dumpStack();
        }

        model.clear();
        fireContentsChanged(this, 0, getSize());
    }

    /**
     * Returns the number of elements in the model.
     */
    public int size() {
        return model.size();
    }

    /**
     * Sorting here reorders the list before any listener reads it. If the comparator throws a
     * RuntimeException, such as a ClassCastException on mixed element types, it is logged and the
     * event still fires with the list in whatever order it was left.
     */
    @Override
    protected void fireContentsChanged(Object source, int index0, int index1)
    {
        try {
            if(comparator != null) Collections.sort(model, comparator);
        } catch(RuntimeException e) {
            ErrorManager.println(e);
        }
        super.fireContentsChanged(source, index0, index1);
    }

}
