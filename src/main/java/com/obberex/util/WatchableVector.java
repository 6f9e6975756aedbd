/*
 * Keeps a Stack-based list whose overridden modifying methods report each change to registered
 * ListDataListeners and ChangeListeners, so it can serve directly as a Swing ListModel. Each of
 * these mutators locks the vector and calls reserveOutermost, so that only the outermost call of a
 * nested chain (such as add(Object) delegating to add(int, Object)) sends events. It then performs
 * the super operation, and in a finally block fires the listeners registered as synchronized while
 * the lock is still held; after the lock is released the same event goes to the unsynchronized
 * listeners. The replaceAll methods first test for identical content or a single insertion and
 * otherwise rebuild the list under one contents-changed event. ArrayWrapper lets arrays reuse the
 * List-based paths.
 */
package com.obberex.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A Vector which allows the user to set a ChangeListener or ListDataListener to it. */
public class WatchableVector extends Stack implements ListModel, ExtendedList
{
	/**
	 * Builds a fresh array with the synchronized listeners first, then the unsynchronized ones; it
	 * is empty when neither list exists yet.
	 */
	public synchronized ChangeListener[] getChangeListeners() {
		Vector<ChangeListener> v = new Vector<ChangeListener>();
		if(synchronizedChangeListeners!=null) v.addAll(synchronizedChangeListeners);
		if(unsynchronizedChangeListeners!=null) v.addAll(unsynchronizedChangeListeners);
		return v.toArray( new ChangeListener[v.size()]);
	}
	
	public Enumeration enumeration() {
		synchronized(this) {
			// toArray runs under the lock, so the enumeration is built from a copy of the contents
			// at this moment.
			return new ArrayEnumeration(toArray());
		}
	}

	public Object getElementAt(int index) {
		// A bad index is logged to standard error and the original exception is rethrown
		// unchanged.
		try {
			return get(index);
		} catch (RuntimeException e) {
			System.err.println("index = " + index);
			throw(e);
		}
	}

	public int getSize() { return size(); }

	/**
	 * Each list is created lazily on first registration, so any of them may be null. Synchronized
	 * listeners are notified while the vector's lock is held, the others after it is released.
	 */
	private Vector synchronizedListDataListeners;
	private Vector unsynchronizedListDataListeners;
	private Vector synchronizedChangeListeners;
	private Vector unsynchronizedChangeListeners;

	public void addListDataListener(ListDataListener l) {
		// The one-argument form registers the listener as synchronized.
		addListDataListener(l, true);
	}

	public void addListDataListener(ListDataListener l, boolean synchronize) {
		if(synchronize) {
			if(synchronizedListDataListeners==null) synchronizedListDataListeners = new Vector();
			// A listener already in this list is not added twice, but the same listener can still
			// sit in both lists and then be notified twice.
			if(synchronizedListDataListeners.contains(l)) return;
			synchronizedListDataListeners.add(l);
		} else {
			if(unsynchronizedListDataListeners==null) unsynchronizedListDataListeners = new Vector();
			if(unsynchronizedListDataListeners.contains(l)) return;
			unsynchronizedListDataListeners.add(l);
		}
	}

	public void addChangeListener(ChangeListener l, boolean synchronize) {
		if(synchronize) {
			if(synchronizedChangeListeners==null) synchronizedChangeListeners = new Vector();
			if(synchronizedChangeListeners.contains(l)) return;
			synchronizedChangeListeners.add(l);
		} else {
			if(unsynchronizedChangeListeners==null) unsynchronizedChangeListeners = new Vector();
			if(unsynchronizedChangeListeners.contains(l)) return;
			unsynchronizedChangeListeners.add(l);
		}
	}

	public void removeListDataListener(ListDataListener l) {
		// The listener is dropped from both lists, so the caller need not remember which group it
		// joined.
		if(synchronizedListDataListeners!=null) synchronizedListDataListeners.remove(l);
		if(unsynchronizedListDataListeners!=null) unsynchronizedListDataListeners.remove(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if(synchronizedChangeListeners!=null) synchronizedChangeListeners.remove(l);
		if(unsynchronizedChangeListeners!=null) unsynchronizedChangeListeners.remove(l);
	}

	/**
	 *  @param type 0 = contentsChanged, 1 = intervalAdded, 2 = intervalRemoved.
	 *  @param synchronizeOnObject if true the listeners registered as synchronized are notified, otherwise the unsynchronized ones.
	 */
	protected void fireListeners(int type, int index0, int index1, boolean synchronizeOnObject) {
		// Only one group is notified per call; each mutator calls this twice, once inside the lock
		// with true and once after it with false.
		Vector dataListeners = synchronizeOnObject ? synchronizedListDataListeners : unsynchronizedListDataListeners;
		Vector changeListeners = synchronizeOnObject ? synchronizedChangeListeners : unsynchronizedChangeListeners;

		if(dataListeners!=null) {
			for(int a = 0; a<dataListeners.size(); a++) {
				try {
					ListDataListener l = (ListDataListener) dataListeners.get(a);
					// A new event is built for each listener. If type matches none of the three
					// ListDataEvent constants, no ListDataListener method runs, though
					// ChangeListeners below are still notified.
					ListDataEvent e = new ListDataEvent(this, type, index0, index1);
					if(type==ListDataEvent.CONTENTS_CHANGED) l.contentsChanged(e);
					else if(type==ListDataEvent.INTERVAL_ADDED) l.intervalAdded(e);
					else if(type==ListDataEvent.INTERVAL_REMOVED) l.intervalRemoved(e);
				} catch(Throwable t) {
					// Any Throwable from a listener is printed and swallowed, so the remaining
					// listeners still receive the event.
					t.printStackTrace();
				}
			}
		}

		if(changeListeners!=null) {
			for(int a = 0; a<changeListeners.size(); a++) {
				try {
					ChangeListener l = (ChangeListener) changeListeners.get(a);
					// ChangeListeners get an event carrying only the source, whatever the type or
					// indices.
					ChangeEvent e = new ChangeEvent(this);
					l.stateChanged(e);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Read and written only inside synchronized(this), so a nested mutator on the same thread sees
	 * it as taken and stays silent.
	 */
	private boolean outermostReserved = false;

	/** Marks the outermost modifying call, so nested modifications don't notify listeners again. */
	private boolean reserveOutermost() {
		// Only the first caller gets true; that caller must clear the flag in a finally block, or
		// no later change would ever fire events.
		if(!outermostReserved) {
			outermostReserved = true;
			return true;
		} else return false;
	}

	public void add(int index, Object element) {
		int index0 = 0;
		boolean outermost;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				super.add(index, element);
			} catch (RuntimeException e) {
				System.err.println("index = " + index);
				throw(e);
			} finally {
				// Runs even when super.add throws, so synchronized listeners are notified and the
				// flag is cleared before the exception propagates; the unsynchronized notification
				// below is then skipped.
				if(outermost) {
					fireListeners(ListDataEvent.INTERVAL_ADDED, index, index, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) {
			// Fired after the lock is released, so these listeners can run while another thread is
			// already changing the vector.
			fireListeners(ListDataEvent.INTERVAL_ADDED, index, index, false);
		}
		return;
	}

	public boolean add(Object element) {
		// Appending goes through add(int, Object) so the event logic stays in one place; the
		// result is always true.
		add(getSize(), element);
		return true;
	}

	public boolean addAll(Collection c) {
		boolean outermost = false;
		int index0 = 0, size = 0;
		synchronized(this) {
			outermost = reserveOutermost();
			index0 = size();
			size = index0;
			try {
				// The collection's monitor is held so that super.addAll and c.size() see the same
				// contents when other code also synchronizes on c.
				synchronized(c) {
					super.addAll(c);
					size += c.size();
				}
			} finally {
				if(outermost) {
					// Example: a vector of 3 plus 2 elements fires INTERVAL_ADDED 3..4; an empty
					// collection fires nothing.
					if(size!=index0) fireListeners(ListDataEvent.INTERVAL_ADDED, index0, size-1, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && size!=index0) fireListeners(ListDataEvent.INTERVAL_ADDED, index0, size-1, false);
		return index0!=size;
	}

	public boolean addAll(ListModel lm) {
		boolean outermost = false;
		int index0 = 0, size = 0;
		synchronized(this) {
			outermost = reserveOutermost();
			index0 = size();
			size = index0;
			try {
				synchronized(lm) {
					// Each add(Object) here is nested under the reserved flag and fires nothing;
					// one event then covers the whole appended range, e.g. 2 existing plus 3 new
					// gives 2..4.
					for(int a = 0; a<lm.getSize(); a++) add( lm.getElementAt(a) );
					size += lm.getSize();
				}
			} finally {
				if(outermost) {
					if(size!=index0) fireListeners(ListDataEvent.INTERVAL_ADDED, index0, size-1, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && size!=index0) fireListeners(ListDataEvent.INTERVAL_ADDED, index0, size-1, false);
		return index0!=size;
	}

	public synchronized boolean addAll(Object[] array) {
		synchronized(array) {
			// The wrapper is a List, so this call resolves to addAll(Collection).
			return addAll(new ArrayWrapper(array));
		}
	}

	/**
	 * Tries to reach lm's contents by inserting one contiguous block, comparing elements by
	 * identity (==); true means it did so, false means the caller must rebuild. from is the last
	 * index of the matching prefix, to the first index of the matching suffix. Example: [A,B,C]
	 * against [A,B,X,C] gives from 1 and to 2, so X is inserted at 2 via add(2, lm, 2, 2). [B,C]
	 * against [A,B,C] gives from -1 and to 0, so A is inserted at 0.
	 */
	private boolean checkForSimpleAdd(ListModel lm) {
		int size = size();
		int size2 = lm.getSize();
		// An empty model, or one shorter than the vector, cannot be reached by insertion alone; an
		// empty vector simply takes the whole model.
		if(size2==0) return false;
		else if(size==0) {
			addAll(lm);
			return true;
		} else if(size2<size) {
			return false;
		}

		int from, to;
		from = to = -1;
		for(int a = 0; a<size; a++) {
			if( get(a) == lm.getElementAt(a)) {
				from = a;
			} else break;
		}
		for(int a = 0; a<size; a++) {
			if( get(size-1-a) == lm.getElementAt(size2-1-a)) {
				to = size-1-a;
			} else break;
		}

		if(from==-1 && to==0) {
			//add elements to begining
			add(0, lm, 0, size2-size-1);
 			return true;
		} else if(to==-1) {
			// Example: [A,B] against [A,B,C] matches fully as a prefix, so from is 1 (size-1) and
			// lm's index 2 is appended.
			if(from==size-1) {
				//add elements to end
				add(size, lm, size, size2-1);
				return true;
			}
		} else if(from+1==to) {
			//slice in additional values
			add(from+1, lm, from+1, from+size2-size);
			return true;
		} //else replace everything
		return false;
	}

	/**
	 * Same test as the ListModel form, applied to the count elements starting at listIndex0, with
	 * every list index shifted by listIndex0. Example: vector [A,B] with listIndex0 1 and count 3
	 * matching as a prefix appends list index 3 through 3.
	 */
	private boolean checkForSimpleAdd(List lm, int listIndex0, int count) {
		int size = size();
		if(count==0) return false;
		else if(size==0) {
			add(0, lm, listIndex0, listIndex0+count-1);
			return true;
		} else if(count<size) {
			return false;
		}

		int from, to;
		from = to = -1;
		for(int a = 0; a<size; a++) {
			if( get(a) == lm.get(a+listIndex0)) {
				from = a;
			} else break;
		}
		for(int a = 0; a<size; a++) {
			if( get(size-1-a) == lm.get(count-1-a+listIndex0)) {
				to = size-1-a;
			} else break;
		}

		if(from==-1 && to==0) {
			//add elements to begining
			add(0, lm, listIndex0, listIndex0+count-size-1);
 			return true;
		} else if(to==-1) {
			if(from==size-1) {
				//add elements to end
				add(size, lm, size+listIndex0, listIndex0+count-1);
				return true;
			}
		} else if(from+1==to) {
			//slice in additional values
			add(from+1, lm, from+1+listIndex0, listIndex0+from+count-size);
			return true;
		} //else, replace everything
		return false;
	}


	public boolean replaceAll(Object[] array) {
		return replaceAll(array, 0, array.length);
	}

	public boolean replaceAll(Object[] array, int start, int count) {
		synchronized(array) {
			// The wrapper is a List, so this resolves to replaceAll(List, int, int).
			return replaceAll(new ArrayWrapper(array), start, count);
		}
	}

	public boolean replaceAll(ListModel lm) {
		int index0 = 0;
		boolean outermost = false;
		int newSize = lm.getSize();
		// An empty model empties the vector through clear(), which fires INTERVAL_REMOVED; false
		// is returned only when there was nothing to remove.
		if(newSize==0) {
			if(size()==0) return false;
			clear();
			return true;
		}
		// The vector is locked before lm, in the same order as addAll and add. When lm is a
		// ListModelWrapper, the lock is taken on its model field instead of on lm itself.
		synchronized(this) {
			synchronized( ( lm instanceof ListModelWrapper) ? ((ListModelWrapper)lm).model : lm) {
				// Same length and identical elements (by ==) mean nothing changes, so no event
				// fires and false is returned.
				if(lm.getSize()==size()) {
					boolean same = true;
					for(int a = 0; a<lm.getSize() && same; a++) {
						if(lm.getElementAt(a) != get(a)) {
							same = false;
						}
					}
					if(same) return false;
				}
				// This runs before the flag is reserved, so its inner add fires INTERVAL_ADDED
				// events instead of a contents change, both groups while this method still holds
				// the lock.
				if(checkForSimpleAdd(lm)) {
					return true;
				}
				outermost = reserveOutermost();
				try {
					// removeAllElements and each add are nested under the reserved flag and fire
					// nothing; a single CONTENTS_CHANGED from 0 to newSize follows.
					removeAllElements();
					for(int a = 0; a<lm.getSize(); a++) {
						add( lm.getElementAt(a));
					}
				} finally {
					if(outermost) {
						fireListeners(ListDataEvent.CONTENTS_CHANGED, index0, newSize, true);
						outermostReserved = false;
					}
				}
			}
		}
		if(outermost) {
			fireListeners(ListDataEvent.CONTENTS_CHANGED, index0, newSize, false);
		}
		return true;
	}

	public boolean replaceAll(List list) {
		return replaceAll(list, 0, list.size());
	}

	public boolean replaceAll(List list, int listIndex0, int count) {
		int index0 = 0;
		boolean outermost = false;
		int newSize = count;
		if(newSize==0) {
			if(size()==0) return false;
			clear();
			return true;
		}
		// The vector is locked before the list, in the same order as addAll and add.
		synchronized(this) {
			synchronized(list) {
				// List indices are offset by listIndex0, so only the window
				// listIndex0..listIndex0+count-1 is compared.
				if(count==size()) {
					boolean same = true;
					for(int a = 0; a<count && same; a++) {
						if(list.get(a+listIndex0) != get(a)) {
							same = false;
						}
					}
					if(same) return false;
				}
				if(checkForSimpleAdd(list, listIndex0, count)) {
					return true;
				}
				outermost = reserveOutermost();
				try {
					removeAllElements();
					// The window is copied in one nested call; e.g. listIndex0 2 and count 3 copy
					// list indices 2..4.
					if(count>0) add(0, list, listIndex0, count+listIndex0-1 );
				} finally {
					if(outermost) {
						fireListeners(ListDataEvent.CONTENTS_CHANGED, index0, index0+newSize, true);
						outermostReserved = false;
					}
				}
			}
		}
		if(outermost) {
			fireListeners(ListDataEvent.CONTENTS_CHANGED, index0, index0+newSize, false);
		}
		return true;
	}

	/**
	 * Inserts lm's elements listIndex0..listIndex1 inclusive at index, placing each at index+added
	 * to keep their order. The per-element adds are nested, so one INTERVAL_ADDED
	 * index..index+added-1 fires; e.g. index 1 with range 4..6 reports 1..3. A range with
	 * listIndex0 > listIndex1 adds nothing and fires nothing; the result is always false.
	 */
	public boolean add(int index, ListModel lm, int listIndex0, int listIndex1) {
		int added = 0;
		boolean outermost = false;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				synchronized( lm) {
					for(int a = listIndex0; a<=listIndex1; a++) {
						add(index+added, lm.getElementAt(a));
						added++;
					}
				}
			} catch(RuntimeException e) {
				// After logging, the finally block still reports the elements added before the
				// failure, since added counts only completed adds.
				System.err.println("insertionIndex = " + index + ", listIndex0 = " + listIndex0 + ", listIndex1 = " + listIndex1);
				throw(e);
			} finally {
				if(outermost) {
					if(added>0) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index+added-1, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && added>0) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index+added-1, false);
		return false;
	}

	public boolean add(int index, Object[] array, int listIndex0, int listIndex1) {
		synchronized(array) {
			// The wrapper is a List, so this resolves to the List overload, which rejects
			// listIndex0 > listIndex1.
			return add(index, new ArrayWrapper(array), listIndex0, listIndex1);
		}
	}

	public boolean add(int index, List list, int listIndex0, int listIndex1) {
		// Unlike the ListModel form, a reversed range is an error here.
		if(listIndex0>listIndex1)
			throw new IllegalArgumentException("listIndex0 (" + listIndex0 + ") must be less or equal to than listIndex1 (" + listIndex1 + ")");
		int added = 0;
		boolean outermost = false;
		synchronized(this) {
			outermost = reserveOutermost();
			synchronized(list) {
				try {
					for(int a = listIndex0; a<=listIndex1; a++) {
						add(index+added, list.get(a));
						added++;
					}
				} catch(RuntimeException e) {
					System.err.println("size() = " + size());
					System.err.println("list.size() = " + list.size());
					System.err.println("insertionIndex = " + index + ", listIndex0 = " + listIndex0 + ", listIndex1 = " + listIndex1);
					throw(e);
				} finally {
					if(outermost) {
						if(added>0) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index+added-1, true);
						outermostReserved = false;
					}
				}
			}
		}
		if(outermost && added>0) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index+added-1, false);
		return false;
	}

	/**
	 * Read-only List view that keeps a reference to the given array; size, get, the search methods
	 * and toArray work, and the other declared methods throw UnsupportedOperationException.
	 */
	private static class ArrayWrapper implements List {
		public ArrayWrapper(Object[] array) {
			this.array = array;
		}

		Object[] array;

		public boolean add(Object o) {
			throw new UnsupportedOperationException();
		}

		public void add(int index, Object o) {
			throw new UnsupportedOperationException();
		}

		public boolean addAll(Collection c) {
			throw new UnsupportedOperationException();
		}

		public boolean addAll(int index, Collection c) {
			throw new UnsupportedOperationException();
		}

		public void clear() {
			throw new UnsupportedOperationException();
		}

		public boolean contains(Object o) {
			return indexOf(o) != -1;
		}

		public boolean containsAll(Collection c) {
			for(Object oo : c) {
				if(!contains(oo)) return false;
			}
			return true;
		}

		public Object get(int index) {
			return array[index];
		}

		public int indexOf(Object o) {
			for(int a = 0; a<array.length; a++) {
				// Elements match by equals, with null matching only null, unlike the identity
				// tests in the outer class.
				if(array[a]==null && o==null) return a;
				else if(array[a]!=null && o!=null && array[a].equals(o)) return a;
			}
			return -1;
		}

		public boolean isEmpty() {
			return array.length==0;
		}

		public Iterator iterator() {
			throw new UnsupportedOperationException();
		}

		public int lastIndexOf(Object o) {
			for(int a = array.length-1; a>=0; a--) {
				if(array[a]==null && o==null) return a;
				else if(array[a]!=null && o!=null && array[a].equals(o)) return a;
			}
			return -1;
		}

		public ListIterator listIterator() {
			throw new UnsupportedOperationException();
		}

		public ListIterator listIterator(int index) {
			throw new UnsupportedOperationException();
		}

		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}

		public Object remove(int index) {
			throw new UnsupportedOperationException();
		}

		public boolean removeAll(Collection c) {
			throw new UnsupportedOperationException();
		}

		public boolean retainAll(Collection c) {
			throw new UnsupportedOperationException();
		}

		public Object set(int index, Object element) {
			throw new UnsupportedOperationException();
		}

		public int size() {
			return array.length;
		}

		public List subList(int fromIndex, int toIndex) {
			throw new UnsupportedOperationException();
		}

		public Object[] toArray() {
			return toArray(new Object[size()]);
		}

		public Object[] toArray(Object[] array) {
			// The target must be at least as long as the wrapped array; no larger array is
			// allocated here.
			System.arraycopy(this.array, 0, array, 0, this.array.length);
			return array;
		}
		
	}

	public boolean addAll(int index, Collection c) {
		boolean outermost = false;
		int added = 0;
		boolean result;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				synchronized(c) {
					// The size is read before insertion; with index 2 and 3 elements the event
					// covers 2..4.
					added = c.size();
					result = super.addAll(index, c);
				}
			} catch (RuntimeException e) {
				System.err.println("index = " + index);
				throw(e);
			} finally {
				if(outermost) {
					if(added>0) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index+added-1, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && added>0) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index+added-1, false);
		return result;
	}

	public void addElement(Object obj) {
		boolean outermost = false;
		int index = -1;
		synchronized(this) {
			outermost = reserveOutermost();
			// The append position is captured before adding, so the event names the new last
			// index.
			index = size();
			try {
				super.addElement(obj);
			} finally {
				if(outermost) {
					fireListeners(ListDataEvent.INTERVAL_ADDED, index, index, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index, false);
	}

	public void clear() {
		boolean outermost = false;
		int size = -1;
		synchronized(this) {
			outermost = reserveOutermost();
			// This holds the last index before clearing, or -1 when already empty, in which case
			// no event fires.
			size = size()-1;
			try {
				super.clear();
			} finally {
				if(outermost) {
					if(size>=0) fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, size, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && size>=0) fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, size, false);
	}

	public void insertElementAt(Object obj, int index) {
		boolean outermost = false;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				super.insertElementAt(obj, index);
			} catch (RuntimeException e) {
				System.err.println("index = " + index);
				throw(e);
			} finally {
				if(outermost) {
					fireListeners(ListDataEvent.INTERVAL_ADDED, index, index, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) fireListeners(ListDataEvent.INTERVAL_ADDED, index, index, false);
	}

	public Object remove(int index) {
		boolean outermost = false;
		Object out = null;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				out = super.remove(index);
			} catch (RuntimeException e) {
				System.err.println("i = " + index);
				throw(e);
			} finally {
				if(outermost) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index, false);
		return out;
	}

	public boolean remove(Object obj) {
		boolean outermost = false;
		int index = -1;
		synchronized(this) {
			// indexOf compares with equals; an absent object returns false before the flag is
			// reserved, so no event fires.
			index = indexOf(obj);
			if(index==-1) return false;
			outermost = reserveOutermost();
			try {
				super.remove(index);
			} catch (RuntimeException e) {
				System.err.println("index = " + index);
				throw(e);
			} finally {
				if(outermost) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index, false);
		return true;
	}

	public boolean removeAll(Collection c) {
		boolean outermost = false;
		int index0 = 0, size = 0;
		synchronized(this) {
			outermost = reserveOutermost();
			// CONTENTS_CHANGED 0..new size fires whenever the vector held elements before, even if
			// nothing matched; the result compares the sizes before and after.
			index0 = size();
			size = index0;
			try {
				synchronized(c) {
					super.removeAll(c);
					size = size();
				}
			} finally {
				if(outermost) {
					if(index0>0) fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && index0>0) fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size, false);
		return index0!=size;
	}

	public void removeAllElements() {
		boolean outermost = false;
		int index0 = 0, size = 0;
		synchronized(this) {
			outermost = reserveOutermost();
			size = size();
			index0 = 0;
			try {
				super.removeAllElements();
			} finally {
				if(outermost) {
					// The event range covers every removed index. It fires only if the
					// vector held elements before.
					if(size>0) fireListeners(ListDataEvent.INTERVAL_REMOVED, index0, size-1, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && size>0) fireListeners(ListDataEvent.INTERVAL_REMOVED, index0, size-1, false);
	}

	public boolean removeElement(Object obj) {
		boolean outermost = false;
		int index = -1;
		synchronized(this) {
			// As in remove(Object), an absent obj returns false without reserving the flag or
			// firing.
			index = indexOf(obj);
			if(index==-1) return false;
			outermost = reserveOutermost();
			try {
				super.remove(index);
			} catch (RuntimeException e) {
				System.err.println("index = " + index);
				throw(e);
			} finally {
				if(outermost) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index, false);
		return true;
	}

	public void removeElementAt(int i) {
		boolean outermost = false;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				super.removeElementAt(i);
			} catch (RuntimeException e) {
				System.err.println("i = " + i);
				throw(e);
			} finally {
				if(outermost) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, i, i, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) fireListeners(ListDataEvent.INTERVAL_REMOVED, i, i, false);
	}

	protected void removeRange(int a, int b) {
		boolean outermost = false;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				super.removeRange(a, b);
			} catch (RuntimeException e) {
				System.err.println("a = " + a + ", b = " + b);
				throw(e);
			} finally {
				if(outermost) {
					// Indices a..b-1 are reported, if any were removed.
					if(b>a) fireListeners(ListDataEvent.INTERVAL_REMOVED, a, b-1, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && b>a) fireListeners(ListDataEvent.INTERVAL_REMOVED, a, b-1, false);
	}

	public boolean retainAll(Collection c) {
		boolean outermost = false;
		int index0 = 0, size = 0;
		synchronized(this) {
			outermost = reserveOutermost();
			index0 = size();
			size = index0;
			try {
				synchronized(c) {
					// Example: [A,B,C] retaining {A,C} leaves size 2, so CONTENTS_CHANGED 0..2
					// fires; an unchanged size fires nothing.
					super.retainAll(c);
				}
				size = size();
			} finally {
				if(outermost) {
					if(size!=index0) fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost && index0!=size) fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size, false);
		return index0!=size;
	}

	public void setElementAt(Object obj, int i) {
		boolean outermost = false;
		synchronized(this) {
			outermost = reserveOutermost();
			try {
				super.setElementAt(obj, i);
			} catch (RuntimeException e) {
				System.err.println("index = " + i);
				throw(e);
			} finally {
				if(outermost) {
					// Replacing one element is reported as a contents change at that single index.
					fireListeners(ListDataEvent.CONTENTS_CHANGED, i, i, true);
					outermostReserved = false;
				}
			}
		}
		if(outermost) fireListeners(ListDataEvent.CONTENTS_CHANGED, i, i, false);
	}
}
