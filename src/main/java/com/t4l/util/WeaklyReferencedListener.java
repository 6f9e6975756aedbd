/*
 * Forwards AWT, Swing and selection events to a single target object held through a
 * WeakReferenceKey, so one instance can be registered with any of eight kinds of event source.
 * Each callback fetches the target with referent.get() and passes the event on only if that object
 * implements the interface the callback belongs to; otherwise the event is dropped without error.
 * The overloaded dragEnter, dragExit, dragOver and dropActionChanged pairs are told apart by event
 * type: DragSource events go to a DragSourceListener target, DropTarget events to a
 * DropTargetListener target.
 */
package com.t4l.util;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Responsible for hosting a weakly-referenced listener instance object.
 * This does effectively means that calling this class' dispatch code
 * only calls the underlying. Therefore the reference to
 * it can be GCd.
 *
 * This class can implement a number of Swing/AWT listener interfaces:
 * <ul>
 * <li><code>ChangeListener</code>
 * <li><code>DragSourceListener</code>
 * <li><code>DragGestureListener</code>
 * <li><code>ActionListener</code>
 * <li><code>KeyListener</code>
 * <li><code>DropTargetListener</code>
 * <li><code>WindowFocusListener</code>
 * <li><code>SelectionListener</code>
 * </ul>
 *
 */
public class
   WeaklyReferencedListener
   implements ChangeListener,
              DragSourceListener,
              DragGestureListener,
              ActionListener,
              KeyListener,
              DropTargetListener,
              WindowFocusListener,
              SelectionListener
{
    /**
     * The only state. Every callback reads the target from it at call time, so the target's type
     * is checked on each event rather than once at construction.
     */
    WeakReferenceKey referent;

    public
           WeaklyReferencedListener(
                                    Object listener)
   {
        super();
        // The target is not checked against any listener interface here. An object that implements
        // none of them gives a wrapper that silently drops every event.
        referent = new WeakReferenceKey(listener);
    }

    @Override
    public boolean
           equals(
                  Object obj)
   {
        if (!(obj instanceof WeaklyReferencedListener))
            return false;

        if (this == obj)
            return true;

        WeaklyReferencedListener wl = (WeaklyReferencedListener) obj;
        // Equality and hash both depend on referent alone: EqualsBuilder.append compares with the
        // key's equals and HashCodeBuilder uses its hashCode. Two wrappers whose keys are equal
        // therefore act as the same listener in sets, maps and listener lists.
        return new EqualsBuilder().append(referent, wl.referent).isEquals();
    }

    @Override
    public int
           hashCode()
   {
        return new HashCodeBuilder().append(referent).toHashCode();
    }

    public void
           stateChanged(
                        ChangeEvent e)
   {
        // instanceof is false for null, so once get() returns null this callback does nothing. The
        // same guard is used by every callback below.
        if (referent.get() instanceof ChangeListener)
            ((ChangeListener) referent.get()).stateChanged(e);
    }

    public void
           dragGestureRecognized(
                                 DragGestureEvent dge)
   {
        if (referent.get() instanceof DragGestureListener)
            ((DragGestureListener) referent.get()).dragGestureRecognized(dge);
    }

    public void
           actionPerformed(
                           ActionEvent e)
   {
        if (referent.get() instanceof ActionListener)
            ((ActionListener) referent.get()).actionPerformed(e);
    }

    public void
           dragDropEnd(
                       DragSourceDropEvent dsde)
   {
        // The DragSourceListener callbacks forward only to a DragSourceListener target. The
        // same-named overloads further down take DropTarget event types and check for
        // DropTargetListener instead.
        if (referent.get() instanceof DragSourceListener)
            ((DragSourceListener) referent.get()).dragDropEnd(dsde);
    }

    public void
           dragEnter(
                     DragSourceDragEvent dsde)
   {
        if (referent.get() instanceof DragSourceListener)
            ((DragSourceListener) referent.get()).dragEnter(dsde);
    }

    public void
           dragExit(
                    DragSourceEvent dse)
   {
        if (referent.get() instanceof DragSourceListener)
            ((DragSourceListener) referent.get()).dragExit(dse);
    }

    public void
           dragOver(
                    DragSourceDragEvent dsde)
   {
        if (referent.get() instanceof DragSourceListener)
            ((DragSourceListener) referent.get()).dragOver(dsde);
    }

    public void
           dropActionChanged(
                             DragSourceDragEvent dsde)
   {
        if (referent.get() instanceof DragSourceListener)
            ((DragSourceListener) referent.get()).dropActionChanged(dsde);
    }

    public void
           keyPressed(
                      KeyEvent e)
   {
        // The three key callbacks forward only to a KeyListener target; a target that implements
        // some other interface ignores keystrokes.
        if (referent.get() instanceof KeyListener)
            ((KeyListener) referent.get()).keyPressed(e);
    }

    public void
           keyReleased(
                       KeyEvent e)
   {
        if (referent.get() instanceof KeyListener)
            ((KeyListener) referent.get()).keyReleased(e);
    }

    public void
           keyTyped(
                    KeyEvent e)
   {
        if (referent.get() instanceof KeyListener)
            ((KeyListener) referent.get()).keyTyped(e);
    }

    public void
           dragEnter(
                     DropTargetDragEvent dtde)
   {
        // DropTarget events reach only a DropTargetListener target, even when the target also
        // implements DragSourceListener, because overload resolution picks this method from the
        // event's type.
        if (referent.get() instanceof DropTargetListener)
            ((DropTargetListener) referent.get()).dragEnter(dtde);
    }

    public void
           dragExit(
                    DropTargetEvent dte)
   {
        if (referent.get() instanceof DropTargetListener)
            ((DropTargetListener) referent.get()).dragExit(dte);
    }

    public void
           dragOver(
                    DropTargetDragEvent dtde)
   {
        if (referent.get() instanceof DropTargetListener)
            ((DropTargetListener) referent.get()).dragOver(dtde);
    }

    public void
           drop(
                DropTargetDropEvent dtde)
   {
        if (referent.get() instanceof DropTargetListener)
            ((DropTargetListener) referent.get()).drop(dtde);
    }

    public void
           dropActionChanged(
                             DropTargetDragEvent dtde)
   {
        if (referent.get() instanceof DropTargetListener)
            ((DropTargetListener) referent.get()).dropActionChanged(dtde);
    }

    public void
           windowGainedFocus(
                             WindowEvent e)
   {
        // Focus gained and lost are forwarded separately, and each checks for WindowFocusListener
        // on its own.
        if (referent.get() instanceof WindowFocusListener)
            ((WindowFocusListener) referent.get()).windowGainedFocus(e);
    }

    public void
           windowLostFocus(
                           WindowEvent e)
   {
        if (referent.get() instanceof WindowFocusListener)
            ((WindowFocusListener) referent.get()).windowLostFocus(e);
    }

    public void
           selectionChanged(
                            SelectionModel selectionModel,
                            DocumentNode[] oldSelection,
                            DocumentNode[] newSelection)
   {
        // The model and both selection arrays are passed on unchanged, so the target receives
        // exactly the arrays the source supplied.
        if (referent.get() instanceof SelectionListener)
            ((SelectionListener) referent.get()).selectionChanged(selectionModel, oldSelection, newSelection);
    }
}
