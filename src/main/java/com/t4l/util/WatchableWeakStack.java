/*
 * Keeps a stack-like list whose slots hold each element through a WeakReference or SoftReference,
 * so the list itself does not keep its members alive. The overridden store paths pass elements
 * through makeReference, and the overridden read paths unwrap the stored Reference with get().
 * Callers therefore see referents, and null wherever the collector has cleared one. Cleared slots
 * are not dropped on their own: they still count in size(), read as null, are skipped by the
 * searches, and go away only through retainAll or an explicit removal. Bulk removals record the
 * calling thread in the inherited reservations collection so that only the outermost call fires
 * one CONTENTS_CHANGED event.
 */
package com.t4l.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.event.ListDataEvent;

/**
 * A version of <code>WatchableVector</code> that stores its members
 * with weak references. The object will not prevent the objects
 * it contains from being GCd when no other strong references
 * to them are obtained.
 * <p/>
 * The underlying list stores the objects as <code>java.lang.ref.WeakReference</code>
 * objects or optionally <code>java.lang.ref.SoftReference</code> objects and
 * this will simply be the responsibility of the client to manage any other
 * references. The client use of the 'raw' element, i.e. <code>java.lang.ref.WeakReference</code>
 * or <code>java.lang.ref.SoftReference</code> to be precise, is undefined.
 * 
 */
public class
   WatchableWeakStack
   extends WatchableVector
{
    /**
     * Chooses the Reference type for elements inserted from now on. makeReference reads it at each
     * insert, so changing it leaves slots already stored with their current reference type.
     */
    private boolean usingSoftReferences = false;

    /**
     * Default constructor
     */
    public WatchableWeakStack()
   {
        super();
    }

    /**
     * Constructor which specifies whether the stack will use
     * W[eak]|S[oft] references for the objects it contains.
     * 
     * @param   useSoftReferences       a flag where <code>true</code> indicates the use of
     *                                  <code>java.lang.ref.SoftReference</code>, <code>false</code>
     *                                  indicates <code>java.lang.ref.WeakReference</code>
     */
    public WatchableWeakStack(
            boolean useSoftReferences)
   {
        this();
        // Runs the no-argument constructor first, so the flag is set before any element can be
        // added.
        setUsingSoftReferences(useSoftReferences);
    }

    public synchronized boolean isUsingSoftReferences()
   {
        return this.usingSoftReferences;
    }

    /**
     * Set whether the stack will use
     * W[eak]|S[oft] references for the objects it contains.
     * 
     * @param   useSoftReferences       a flag where <code>true</code> indicates the use of
     *                                  <code>java.lang.ref.SoftReference</code>, <code>false</code>
     *                                  indicates <code>java.lang.ref.WeakReference</code>
     */
    public synchronized void setUsingSoftReferences(
            boolean useSoftReferences)
   {
        this.usingSoftReferences = useSoftReferences;
    }

    /**
     * Some of the objects in the stack may have been freed.
     */
    public synchronized boolean
           empty()
   {
        // A non-zero size is not enough, because a slot whose referent has been cleared reads as
        // null through get. The stack counts as empty only when every slot reads null: three
        // slots, all cleared, give true even though size() returns 3.
        int s = size();

        if (s == 0)
            return true;

        boolean empty = true;

        for (int index = 0; index < s; index++)
       {
            Object obj = get(index);

            if (obj != null)
                empty = false;
        }

        return empty;
    }

    /**
     * Some of the objects in the stack may have been freed.
     */
    public synchronized int
           search(
                  Object obj)
   {
        // Null is rejected with an exception instead of being compared against cleared slots,
        // which also read as null.
        if (obj == null)
            throw new NullPointerException("Illegal attempt to search a list for a null object.");

        int size = size();

        for (int index = 0; index < size; index++)
       {
            Object element = get(index);

            // The result is the 1-based distance from the top, as in java.util.Stack: with size 4,
            // a match at index 1 gives 3 and a match at index 3 gives 1. The scan starts at index
            // 0, so when there are duplicates the copy nearest the bottom decides the result.
            if (element != null && obj.equals(element))
                return size - index;
        }

        return -1;
    }

    /**
     * Last element in the list.
     */
    public synchronized Object
           peek()
   {
        int size = size();

        // size() counts cleared slots too, so the exception comes only for a list with no slots at
        // all. If the top referent has been cleared, the result is null.
        if (size == 0)
            throw new EmptyStackException();

        return get(size - 1);
    }

    /**
     * Remove the last element in the list.
     */
    public synchronized Object
           pop()
   {
        int size = size();

        if (size == 0)
            throw new EmptyStackException();

        // The referent is read before the slot is removed, and this read value is the one
        // returned. A top slot whose referent was cleared pops as null.
        Object obj = get(size - 1);
        remove(size - 1);
        return obj;
    }

    private Reference
           makeReference(
                         Object obj)
   {
        // An argument that is already a Reference is stored as it is, not wrapped again, so reads
        // return its referent: pushing new WeakReference(x) later reads back as x. Anything else,
        // null included, is wrapped in a new SoftReference or WeakReference according to the
        // current flag.
        if (obj instanceof Reference)
            return (Reference) obj;

        if (this.usingSoftReferences)
            return new SoftReference<>(obj);

        return new WeakReference<>(obj);
    }

    /**
     * Add an object onto the end of the list.
     * Same as <code>add()</code> but modified to match signature of <code>java.util.Stack</code>.
     * @param obj - the instance to add
     */
    public synchronized Object
           push(
                Object obj)
   {
        // Returns the new top through peek, that is, dereferenced. If the argument was itself a
        // Reference, the return value is its referent rather than the argument.
        super.add(makeReference(obj));
        return peek();
    }

    @Override
    public synchronized void
           add(
               int index,
               Object element)
   {
        // Same wrapping as add(Object), but at the given position, so slots from index onward
        // shift up by one.
        super.add(index, makeReference(element));
    }

    @Override
    public synchronized boolean
           add(
               Object obj)
   {
        return super.add(makeReference(obj));
    }

    @Override
    public synchronized boolean
           addAll(
                  Collection c)
   {
        // Each element is wrapped into a scratch Vector first, so the superclass receives a single
        // bulk addAll of References rather than one add per element. The result is whatever that
        // bulk call reports.
        Vector v = new Vector<>(c.size());

        for (Iterator iter = c.iterator(); iter.hasNext();)
       {
            Object obj = iter.next();
            v.add(makeReference(obj));
        }

        return super.addAll(v);
    }

    @Override
    public synchronized boolean
           addAll(
                  int index,
                  Collection c)
   {
        // Same wrapping as addAll(Collection), then inserted as one block starting at index.
        Vector v = new Vector<>(c.size());

        for (Iterator iter = c.iterator(); iter.hasNext();)
       {
            Object obj = iter.next();
            v.add(makeReference(obj));
        }

        return super.addAll(index, v);
    }

    @Override
    public synchronized void
           addElement(
                      Object object)
   {
        // Vector-style name for add; it gets the same wrapping, so both paths store References.
        super.addElement(makeReference(object));
    }

    @Override
    public synchronized Object
           clone()
   {
        // The copy is built through the copy constructor below rather than Vector.clone. It is a
        // new WatchableWeakStack whose slots hold new references to the same live referents.
        return new WatchableWeakStack(this);
    }

    public WatchableWeakStack(
            WatchableWeakStack w)
   {
        super();
        // addAll iterates w through its dereferencing iterator, so each slot is re-wrapped from
        // its current referent, and a slot already cleared becomes a new reference to null. The
        // copy's usingSoftReferences keeps its initial false, so its slots are WeakReferences
        // whatever w uses.
        addAll(w);
    }

    @Override
    public synchronized boolean
           contains(
                    Object item)
   {
        // As in search, null raises an exception. Cleared slots are skipped, and a match is either
        // the same object as item or one equal to it.
        if (item == null)
            throw new NullPointerException("Illegal attempt to search a list for a null element.");

        int size = size();

        for (int index = 0; index < size; index++)
       {
            Object obj = get(index);

            if (obj != null && (obj == item || obj.equals(item)))
                return true;
        }

        return false;
    }

    @Override
    public synchronized boolean
           containsAll(
                       Collection c)
   {
        // Each element goes through contains, so a null in c throws and an empty c gives true.
        for (Iterator iter = c.iterator(); iter.hasNext();)
       {
            Object obj = iter.next();

            if (!contains(obj))
                return false;
        }

        return true;
    }

    @Override
    public synchronized void
           copyInto(
                    Object[] anArray)
   {
        // Copies referents, not the stored References, with null for cleared slots. anArray must
        // hold at least size() entries.
        int size = size();

        for (int index = 0; index < size; index++)
            anArray[index] = get(index);
    }

    @Override
    public synchronized Object
           elementAt(
                     int index)
   {
        Object obj = super.elementAt(index);
        // Unwraps the stored Reference. The instanceof test lets a slot that is not a Reference
        // pass through unchanged; firstElement, lastElement and get use the same step.
        if (obj instanceof Reference)
           obj = ((Reference) obj).get();

        return obj;
    }

    /**
     * Wraps an Enumeration over the raw slots and unwraps each Reference as it is handed out, so
     * callers of elements() see referents, with null for cleared slots.
     */
    class DereferenceEnumeration
       implements Enumeration {
        Enumeration baseEnumeration;

        public
           DereferenceEnumeration(
                                  Enumeration e)
       {
            baseEnumeration = e;
        }

        public boolean
               hasMoreElements()
       {
            return baseEnumeration.hasMoreElements();
        }

        public Object
               nextElement()
       {
            Object obj = baseEnumeration.nextElement();
            if (obj instanceof Reference)
               obj = ((Reference) obj).get();

            return obj;
        }

    }

    @Override
    public synchronized Enumeration
           elements()
   {
        return new DereferenceEnumeration(super.elements());
    }

    @Override
    public boolean
           equals(
                  Object obj)
   {
        // Any Vector can compare equal, position by position. This side is read through get, so it
        // is dereferenced; the other side is read through its own get. A plain Vector holding x
        // therefore equals a stack whose slot refers to x.
        if (!(obj instanceof Vector))
            return false;

        if (obj == this)
            return true;

        Vector v = (Vector) obj;
        int size = size();

        if (v.size() != size)
            return false;

        for (int index = 0; index < size; index++)
       {
            Object otherElement = v.get(index);
            Object ownElement = get(index);

            // A position matches when both sides are null, so a cleared slot here equals a null in
            // the other list. If only one side is null, the lists differ.
            if (otherElement != null || ownElement != null)
           {
                if (otherElement == null || ownElement == null || !otherElement.equals(ownElement))
                    return false;
            }
        }

        return true;
    }

    @Override
    public synchronized Object
           firstElement()
   {
        Object obj = super.firstElement();
        if (obj instanceof Reference)
           obj = ((Reference) obj).get();

        return obj;
    }

    @Override
    public synchronized Object
           get(
               int index)
   {
        // Most methods here read through get, including empty, search, contains, indexOf,
        // copyInto, toArray and toString. Its unwrapping is what hands them referents instead of
        // References.
        Object obj = super.get(index);
        if (obj instanceof Reference)
           obj = ((Reference) obj).get();

        return obj;
    }

    @Override
    public synchronized int
           indexOf(
                   Object element)
   {
        int size = size();

        for (int index = 0; index < size; index++)
       {
            Object obj = get(index);

            // Cleared slots are skipped, and the first live slot that is element itself or equal
            // to it wins.
            if (obj != null && (element == obj || element.equals(obj)))
                return index;
        }

        return -1;
    }

    @Override
    public synchronized int
           indexOf(
                   Object element,
                   int start)
   {
        int size = size();

        // Starts at start instead of 0; otherwise it matches the same way as indexOf(Object).
        for (int index = start; index < size; index++)
       {
            Object obj = get(index);

            if (obj != null && (element == obj || element.equals(obj)))
                return index;
        }

        return -1;
    }

    @Override
    public synchronized void
           insertElementAt(
                           Object obj,
                           int index)
   {
        super.insertElementAt(makeReference(obj), index);
    }

    @Override
    public synchronized Object
           lastElement()
   {
        Object obj = super.lastElement();
        if (obj instanceof Reference)
           obj = ((Reference) obj).get();

        return obj;
    }

    @Override
    public synchronized int
           lastIndexOf(
                       Object obj)
   {
        int size = size();

        // Scans from the top down, so the highest matching index wins. Unlike indexOf, equals is
        // called on the stored referent.
        for (int index = size() - 1; index >= 0; index--)
       {
            Object other = get(index);

            if (other != null && (obj == other || other.equals(obj)))
                return index;
        }

        return -1;
    }

    @Override
    public synchronized int
           lastIndexOf(
                       Object obj,
                       int start)
   {
        // Scans down from start, inclusive, toward index 0 with the same matching as
        // lastIndexOf(Object).
        for (int index = start; index >= 0; index--)
       {
            Object other = get(index);

            if (other != null && (obj == other || other.equals(obj)))
                return index;
        }

        return -1;
    }

    @Override
    public synchronized Object
           remove(
                  int index)
   {
        // super.remove drops the slot and returns its Reference, which is unwrapped here, so
        // callers get the referent, or null if it was cleared.
        Object obj = super.remove(index);
        if (obj instanceof Reference)
           obj = ((Reference) obj).get();

        return obj;
    }

    @Override
    public synchronized boolean
           remove(
                  Object obj)
   {
        int size = size();

        for (int index = 0; index < size; index++)
       {
            Object other = get(index);

            // Removes only the first live match, through super.remove, which drops the whole slot.
            // Cleared slots never match, and the method returns false when nothing matched.
            if (other != null && (obj == other || obj.equals(other)))
           {
                super.remove(index);
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean
           removeAll(
                     Collection c)
   {
        // The current thread is the key in the inherited reservations collection. The call that
        // finds the key absent adds it and becomes the outermost one; calls nested inside it on
        // the same thread find the key present.
        Thread key = Thread.currentThread();

        /* set if this is the outermost operation */
        boolean outerMost = false;
        if (!reservations.contains(key))
       {
            reservations.add(key);
            outerMost = true;
        }

        boolean changed = false;
        try
       {
            for (Iterator iter = c.iterator(); iter.hasNext();)
           {
                Object obj = iter.next();

                // Each element of c is removed once through remove(Object), so only its first live
                // match goes: removing [a] from [a, b, a] leaves [b, a].
                if (remove(obj))
                    changed = true;
            }
        }
       finally
       {
            /* If something changed */
            if (changed)
           {
                /* If this is the outermost operation. */
                if (outerMost)
               {
                    // One event covers the whole remaining range: with 5 slots and 2 removed, it
                    // reports 0 to 2. If every slot was removed, size() - 1 makes the range 0 to
                    // -1.
                    fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
                }
            }
            // The reservation is released by the outermost call whether or not anything changed.
            if (outerMost)
                reservations.remove(key);
        }

        return changed;
    }

    @Override
    public synchronized boolean
           removeElement(
                         Object element)
   {
        int size = size();

        for (int index = 0; index < size; index++)
       {
            Object other = get(index);

            if (other != null && (element == other || element.equals(other)))
           {
                super.remove(index);
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean
           retainAll(
                     Collection c)
   {
        Thread key = Thread.currentThread();

        /* set if this is the outermost operation */
        boolean outerMost = false;
        if (!reservations.contains(key))
       {
            reservations.add(key);
            outerMost = true;
        }

        // ctr advances only when a slot is kept, because removing at ctr shifts the next slot into
        // ctr. Trace [a, cleared, b] with c = {b}: a is removed, then the cleared slot (now at 0)
        // is removed, then b is kept and ctr reaches 1 = size(). The list ends as [b] and changed
        // is true.
        int ctr = 0;
        boolean changed = false;

        try
       {
            while (ctr < size())
           {
                Object obj = get(ctr);

                // Cleared slots are dropped whatever c contains.
                if (obj == null)
               {
                    remove(ctr);
                    changed = true;
                }
               else
               {
                    Iterator iter = c.iterator();
                    boolean keep = false;

                    while (iter.hasNext() && !keep)
                   {
                        Object other = iter.next();

                        // A slot is kept when some element of c is the same object or equal to it,
                        // so an empty c keeps nothing.
                        if (other == obj || obj.equals(other))
                            keep = true;
                    }

                    if (keep)
                        ctr++;
                   else
                   {
                        remove(ctr);
                        changed = true;
                    }
                }
            }
        }
       finally
       {
            /* If something changed */
            if (changed)
           {
                /* If this is the outermost operation. */
                if (outerMost)
               {
                    // Fires at most once per outermost call and only when something changed, in
                    // the same way as removeAll; the reservation is released afterwards either
                    // way.
                    fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
                }
            }
            if (outerMost)
                reservations.remove(key);
        }

        return changed;
    }// retain all

    @Override
    public synchronized Object
           set(
               int index,
               Object element)
   {
        // The previous referent is read first, so the return value is the old element (null if it
        // was cleared), not the Reference being replaced.
        Object obj = get(index);
        super.set(index, makeReference(element));
        return obj;
    }

    @Override
    public synchronized void
           setElementAt(
                        Object obj,
                        int index)
   {
        super.setElementAt(makeReference(obj), index);
    }

    @Override
    public synchronized List
           subList(
                   int fromIndex,
                   int toIndex)
   {
        // Builds a new Vector rather than a view: the live referents from fromIndex up to toIndex,
        // with cleared ones left out. Its size can therefore be below toIndex - fromIndex, and
        // changes to it do not reach this stack.
        Vector v = new Vector<>();

        for (int index = fromIndex; index < toIndex; index++)
       {
            Object obj = get(index);
            if (obj != null)
                v.add(obj);
        }

        return v;
    }

    @Override
    public synchronized Object[]
           toArray()
   {
        int size = size();
        Object[] t = new Object[size];

        for (int index = 0; index < size; index++)
            t[index] = get(index);

        return t;
    }

    @Override
    public synchronized Object[]
           toArray(
                   Object[] t)
   {
        int size = size();

        // A too-small array is replaced by a new one of the same component type and length size(),
        // while a larger array gets null right after the last element. Cleared slots appear as
        // null either way.
        if (t.length < size)
            t = (Object[]) Array.newInstance(t.getClass().getComponentType(), size);

        for (int index = 0; index < size; index++)
            t[index] = get(index);

        if (t.length > size)
            t[size] = null;

        return t;
    }

    @Override
    public synchronized String
           toString()
   {
        StringBuffer sb = new StringBuffer();
        sb.append("[");

        int size = size();
        // Joins referents with ", ". A slot holding a followed by a cleared slot prints as [a,
        // null], and an empty stack prints as [].
        for (int index = 0; index < size - 1; index++)
            sb.append(get(index) + ", ");

        if (size > 0)
            sb.append(get(size - 1));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Iterator over the raw slots that unwraps each Reference in next. remove goes straight to the
     * underlying iterator, so it drops the slot just returned.
     */
    class DereferenceIterator
       implements Iterator {
        Iterator delegate;

        public
           DereferenceIterator(
                               Iterator iterator)
       {
            delegate = iterator;
        }

        public boolean
               hasNext()
       {
            return delegate.hasNext();
        }

        public void
               remove()
       {
            delegate.remove();
        }

        public Object
               next()
       {
            Object obj = delegate.next();
            if (obj instanceof Reference)
               obj = ((Reference) obj).get();

            return obj;
        }
    }

    @Override
    public synchronized Iterator
           iterator()
   {
        // Hands out the dereferencing wrapper, so for-each loops and the bulk methods that iterate
        // this stack see referents.
        return new DereferenceIterator(super.iterator());
    }

    /**
     * ListIterator counterpart: reads unwrap as in DereferenceIterator, while add and set wrap
     * through the outer stack's makeReference, so the flag at the time of the call picks the
     * reference type.
     */
    class DereferenceListIterator
       implements ListIterator {
        ListIterator delegate;

        public
           DereferenceListIterator(
                                   ListIterator iterator)
       {
            delegate = iterator;
        }

        public boolean
               hasNext()
       {
            return delegate.hasNext();
        }

        public void
               remove()
       {
            delegate.remove();
        }

        public Object
               next()
       {
            Object obj = delegate.next();
            if (obj instanceof Reference)
               obj = ((Reference) obj).get();

            return obj;
        }

        public void
               add(
                   Object obj)
       {
            delegate.add(makeReference(obj));
        }

        public boolean
               hasPrevious()
       {
            return delegate.hasPrevious();
        }

        public int
               nextIndex()
       {
            return delegate.nextIndex();
        }

        public Object
               previous()
       {
            Object obj = delegate.previous();
            if (obj instanceof Reference)
               obj = ((Reference) obj).get();

            return obj;
        }

        public int
               previousIndex()
       {
            return delegate.previousIndex();
        }

        public void
               set(
                   Object obj)
       {
            delegate.set(makeReference(obj));
        }
    }

    @Override
    public synchronized ListIterator
           listIterator()
   {
        ListIterator listIter = super.listIterator();

        // If the superclass already hands back one of these wrappers, it is returned as is, so it
        // is not wrapped a second time.
        if (listIter instanceof DereferenceListIterator)
            return listIter;

        return new DereferenceListIterator(listIter);
    }

    @Override
    public synchronized ListIterator
           listIterator(
                        int index)
   {
        // Same as listIterator(), but the cursor starts at index.
        ListIterator listIter = super.listIterator(index);

        if (listIter instanceof DereferenceListIterator)
            return listIter;

        return new DereferenceListIterator(listIter);
    }
}
