/*
 * Keeps a Vector whose changes are reported to Swing ListDataListeners and TableModelListeners, so
 * one list can back both a list view and a table. Each overridden mutator first tries to put the
 * calling thread into reservations. Only the call that succeeds fires events and later removes the
 * thread, so mutators that call other mutators on the same thread report once, with one event for
 * the whole operation. fireListeners runs after the underlying Vector call, and a listener that
 * throws is printed and skipped while the others are still notified. The move and to* methods
 * reorder chosen elements, found by identity, through neighbour swaps.
 */
package com.t4l.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class WatchableVector<T> extends Vector<T> implements ListModel {
	private static final long serialVersionUID = 3058476128033748006L;
	/**
	 * Holds the threads currently inside a reporting mutator. HashSet.add returns false when the
	 * thread is already present, and that is how a nested call on the same thread learns it must
	 * stay silent. The three overrides synchronize on the set, so threads entering and leaving
	 * different calls do not interleave their updates to it.
	 */
	protected HashSet<Thread> reservations = new HashSet<Thread>() {
		public synchronized boolean add(Thread t) {
			return super.add(t);
		}

		public synchronized boolean remove(Object o) {
			return super.remove(o);
		}

		public synchronized boolean contains(Object o) {
			return super.contains(o);
		}
	};
	/**
	 * Used only as the source of the TableModelEvents built in fireListeners; it is assigned
	 * through setTableModel.
	 */
	private TableModel model;

	/**
	 * Liste für die ListDataListener
	 */
	private Vector<ListDataListener> listeners;
	/**
	 * Created on the first addTableModelListener; while it is null, table notification is skipped.
	 */
	private Vector<TableModelListener> tableListeners;

	/**
	 * Fügt einen ListDataListener zur Benachrichtigungsliste damit er, sobald
	 * sich diese verändert, die im Interface spezifizierten Methoden aufruft.
	 */
	public void addListDataListener(ListDataListener listener) {
		// Storage is created on first use, so a list nobody watches holds no listener vector.
		if (listeners == null) {
			listeners = new Vector<ListDataListener>();
		}
		// Adding the same listener twice has no effect, so each listener gets one call per event.
		if (listeners.contains(listener)) { return; }
		listeners.add(listener);
	}

	/**
	 * Entfernt einen ListDataListener aus der Benachrichtigungsliste.
	 */
	public void removeListDataListener(ListDataListener listener) {
		// Removing a listener when none was ever registered does nothing.
		if (listeners == null) { 
			return;
		}
		listeners.remove(listener);
	}

	/**
	 * Fügt einen TableModelListener zur Benachrichtigungsliste damit er, sobald
	 * sich diese verändert, die im Interface spezifizierten Methoden aufruft.
	 */
	public void addTableModelListener(TableModelListener listener) {
		if (tableListeners == null)
			tableListeners = new Vector<TableModelListener>();
		// Here there is no duplicate check, unlike addListDataListener, so a listener added twice
		// is called twice per event.
		tableListeners.add(listener);
	}

	/**
	 * Entfernt einen TableModelListener aus der Benachrichtigungsliste.
	 */
	public void removeTableModelListener(TableModelListener listener) {
		if (tableListeners == null)
			return;
		tableListeners.remove(listener);
	}

	/**
	 * Delegates to Vector.get, so an index outside 0..size()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object getElementAt(int index) {
		return get(index);
	}

	public int getSize() {
		return size();
	}

	/**
	 * Feuert die entsprechende Methode aller ListDataListener ab, falls ein
	 * Element geändert, hinzugefügt oder gelöscht wurde.
	 */
	public void fireListeners(int type, int index0, int index1) {
		// type must be one of the three ListDataEvent constants; any other value reaches no
		// ListDataListener method.
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				ListDataListener listener = listeners.get(i);
				ListDataEvent event = new ListDataEvent(this, type, index0, index1);
				// Throwable is caught per listener, so an exception or error from one listener is
				// printed and the loop goes on with the next.
				try {
					if (type == ListDataEvent.CONTENTS_CHANGED)
						listener.contentsChanged(event);
					else if (type == ListDataEvent.INTERVAL_ADDED)
						listener.intervalAdded(event);
					else if (type == ListDataEvent.INTERVAL_REMOVED)
						listener.intervalRemoved(event);
				} catch (Throwable t) {
					// For a StackOverflowError, an extra line naming the listener class and the
					// callback is printed before the stack trace.
					if (t instanceof StackOverflowError) {
						if (type == ListDataEvent.CONTENTS_CHANGED)
							System.err
									.println("The following StackOverflowError was triggered when notifying " + listener.getClass().getName() + " (contentsChanged)");
						else if (type == ListDataEvent.INTERVAL_ADDED)
							System.err
									.println("The following StackOverflowError was triggered when notifying " + listener.getClass().getName() + " (intervalAdded)");
						else if (type == ListDataEvent.INTERVAL_REMOVED)
							System.err
									.println("The following StackOverflowError was triggered when notifying " + listener.getClass().getName() + " (intervalRemoved)");
					}
					t.printStackTrace();
				}
			}
		}
		if (tableListeners != null) {
			for (int i = 0; i < tableListeners.size(); i++) {
				TableModelListener listener = tableListeners.get(i);
				try {
					// The event's source is model; while setTableModel has not been called it is
					// null, the TableModelEvent constructor throws IllegalArgumentException, and
					// the catch below prints it.
					TableModelEvent event;
					// CONTENTS_CHANGED becomes an update of rows index0..index1 over all columns,
					// and the other two become an INSERT or DELETE of those rows. For any other
					// type the method returns at the first table listener, so no table listener is
					// notified.
					if (type == ListDataEvent.CONTENTS_CHANGED)
						event = new TableModelEvent(model, index0, index1);
					else if (type == ListDataEvent.INTERVAL_ADDED)
						event = new TableModelEvent(model, index0, index1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
					else if (type == ListDataEvent.INTERVAL_REMOVED)
						event = new TableModelEvent(model, index0, index1, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
					else
						return;
					listener.tableChanged(event);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * key stays the current thread only when this call took the reservation; a nested call sets it
	 * to null and then neither fires nor releases.
	 */
	public void add(int index, T element) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		// The inner finally releases the reservation even if fireListeners throws, so the thread
		// is not left marked as busy.
		try {
			super.add(index, element);
		} finally {
			if (key != null) {
				try {
					fireListeners(ListDataEvent.INTERVAL_ADDED, index, index);
				} finally {
					reservations.remove(key);
				}
			}
		}
	}

	public boolean add(T obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean returnValue = false;
		try {
			returnValue = super.add(obj);
		} finally {
			if (key != null) {
				try {
					// After an append the new element sits at size()-1, so a list that held 3
					// elements reports 3..3.
					fireListeners(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
				} finally {
					reservations.remove(key);
				}
			}
		}
		return returnValue;
	}

	public boolean addAll(Collection<? extends T> c) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean returnValue = false;
		try {
			// start is read before the append: with 2 elements and a c of 3, the event covers
			// 2..4. An empty c fires nothing.
			int start = size();
			try {
				returnValue = super.addAll(c);
			} finally {
				if (key != null && c.size() > 0) {
					fireListeners(ListDataEvent.INTERVAL_ADDED, start, size() - 1);
				}
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
		return returnValue;
	}

	public boolean addAll(int index, Collection<? extends T> c) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean returnValue = false;
		try {
			int start = index;
			try {
				// An index past the end is clamped so the elements are appended: with 3 elements
				// and index 7 they go in at 3 instead of Vector throwing.
				if (index > getSize()) {
					index = getSize();
				}
				returnValue = super.addAll(index, c);
			} finally {
				if (key != null && c.size() > 0) {
					// The range is computed from start and c.size(), so inserting 2 elements at 1
					// reports rows 1..2.
					fireListeners(ListDataEvent.INTERVAL_ADDED, start, start + c.size() - 1);
				}
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
		return returnValue;
	}

	public void addElement(T obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			super.addElement(obj);
		} finally {
			if (key != null) {
				try {
					fireListeners(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
				} finally {
					reservations.remove(key);
				}
			}
		}
	}

	public void clear() {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			// end is taken before clearing because size() is 0 afterwards; an empty list gives -1
			// and no event.
			int end = size() - 1;
			try {
				super.clear();
			} finally {
				if (key != null && end != -1) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, end);
				}
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
	}

	public void insertElementAt(T obj, int index) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			super.insertElementAt(obj, index);
		} finally {
			if (key != null) {
				try {
					fireListeners(ListDataEvent.INTERVAL_ADDED, index, index);
				} finally {
					reservations.remove(key);
				}
			}
		}
	}

	public T remove(int i) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		T returnValue = null;
		try {
			returnValue = super.remove(i);
		} finally {
			if (key != null) {
				try {
					// Reports the single slot i as removed; Vector has already shifted the later
					// elements down by one.
					fireListeners(ListDataEvent.INTERVAL_REMOVED, i, i);
				} finally {
					reservations.remove(key);
				}
			}
		}
		return returnValue;
	}

	public boolean remove(Object obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean returnValue = false;
		try {
			// The index must be found while obj is still in place. indexOf and Vector.remove both
			// take the first equals() match, so they agree on the slot. The event fires only when
			// something was actually removed.
			int i = indexOf(obj);
			try {
				returnValue = super.remove(obj);
			} finally {
				if (key != null && returnValue) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, i, i);
				}
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
		return returnValue;
	}

	/**
	 * Entfernt alle alten Einträge, und Fügt die Elemente <b>unverändert</b>
	 * ein.
	 */
	public void replaceAll(Collection<? extends T> c) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			// clear and addAll run nested under this reservation and stay silent, so listeners get
			// one CONTENTS_CHANGED for the new contents; an empty c gives the range 0..-1.
			clear();
			addAll(c);
		} finally {
			if (key != null) {
				try {
					fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
				} finally {
					reservations.remove(key);
				}
			}
		}
	}

	/**
	 * Der Vergleich zwischen den ursprünglichen und den neuen Elementen lass
	 * den Test früher abbrechen, indem direkt vom unterschiedlichen Inhalt
	 * ausgegangen wird.
	 */
	public boolean replaceAll(T[] array, int offset, int length) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean changed = false;
		try {
			// ##########vergleichen, ob die Liste geändert wurde, und nur dann
			// ersetzen##########
			int originalSize = getSize();
			// Elements are compared by identity (!=), not equals(). When the slice is longer than
			// the list and begins with the list's elements, only the tail is appended: list [a,b]
			// and array [a,b,c,d] with offset 0 and length 4 append c and d and report 2..3.
			if (length > originalSize) {
				// Stimmen alle vorhandenen Elemente überein, werden nur die neuen angehängt
				for (int i = 0;; i++) {
					// Reached once every existing element has matched, and at once for an empty
					// list.
					if (i >= originalSize) {
						for (int j = offset + originalSize; j < length + offset; j++) {
							add(array[j]);
						}
						changed = true;
						if (key != null) {
							// length-1 is the last index of the grown list, because the list now
							// holds exactly the slice.
							fireListeners(ListDataEvent.INTERVAL_ADDED, originalSize, length - 1);
						}
						break;
					}
					// The first mismatch leaves changed false, so the full comparison below
					// decides.
					if (get(i) != array[offset + i]) {
						break;
					}
				}
			}
			// Otherwise the list is rebuilt only when the size or any element differs by identity;
			// an identical slice returns false and fires nothing.
			if (!changed) {
				changed = size() != length;
				if (!changed) {
					for (int i = 0; i < length; i++) {
						if (get(i) != array[offset + i]) {
							changed = true;
							break;
						}
					}
				}
				try {
					if (changed) {
						// Holding the vector's monitor blocks other threads' synchronized Vector
						// calls while the list is cleared and refilled.
						synchronized (this) {
							clear();
							for (int i = 0; i < length; i++) {
								add(array[offset + i]);
							}
						}
					}
				} finally {
					if (key != null && changed)
						fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
				}
			}
		} finally {
			if (key != null)
				reservations.remove(key);
		}
		return changed;
	}

	public boolean removeAll(Collection<?> c) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean returnValue = false;
		try {
			// Vector does not say which positions went away, so the whole list is reported as
			// changed, even when returnValue is false.
			returnValue = super.removeAll(c);
		} finally {
			if (key != null) {
				try {
					fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
				} finally {
					reservations.remove(key);
				}
			}
		}
		return returnValue;
	}

	public void removeAllElements() {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			// end is captured before removal, since size() is 0 afterwards.
			int end = size() - 1;
			try {
				super.removeAllElements();
			} finally {
				if (key != null) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, end);
				}
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
	}

	public boolean removeElement(Object obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean returnValue = false;
		try {
			// Looked up before removal; a missing element gives -1 and no event.
			int i = indexOf(obj);
			try {
				returnValue = super.removeElement(obj);

			} finally {
				if (key != null && i != -1) {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, i, i);
				}
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
		return returnValue;
	}

	public void removeElementAt(int i) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			super.removeElementAt(i);
		} finally {
			if (key != null) {
				try {
					fireListeners(ListDataEvent.INTERVAL_REMOVED, i, i);
				} finally {
					reservations.remove(key);
				}
			}
		}
	}

	protected void removeRange(int fromIndex, int toIndex) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			super.removeRange(fromIndex, toIndex);
		} finally {
			if (key != null) {
				try {
					// toIndex is exclusive, so removing 2..5 reports rows 2..4; an empty range
					// reports nothing.
					if (toIndex > fromIndex) fireListeners(ListDataEvent.INTERVAL_REMOVED, fromIndex, toIndex - 1);
				} finally {
					reservations.remove(key);
				}
			}
		}
	}

	public boolean retainAll(Collection<?> c) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key))
			key = null;
		boolean returnValue = false;
		try {
			returnValue = super.retainAll(c);
		} finally {
			if (key != null) {
				try {
					// As in removeAll, the whole list is reported as changed because the removed
					// positions are not known.
					fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
				} finally {
					reservations.remove(key);
				}
			}
		}
		return returnValue;
	}

	public void setElementAt(T obj, int index) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key))
			key = null;
		try {
			super.setElementAt(obj, index);
		} finally {
			if (key != null) {
				try {
					// A single slot is replaced and reported as changed at index..index.
					fireListeners(ListDataEvent.CONTENTS_CHANGED, index, index);
				} finally {
					reservations.remove(key);
				}
			}
		}
	}

	/**
	 * Verschiebt das betreffende Element eine Stelle weiter nach vorne, sodass
	 * das auf seiner vorherigen Position stehende Element zurück geschoben
	 * wird.
	 * 
	 * @param element
	 * @return <i>true</i> wenn geändert wurde <i>false</i> ansonsten
	 */
	public boolean moveUp(T element) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key))
			key = null;
		try {
			// "Up" swaps with the next higher index: [a,b,c] with b gives [a,c,b]. An absent
			// element throws. The last element, or one followed by null, returns false without
			// change.
			int i = indexOf(element);
			if (i == -1) throw new IllegalArgumentException("This list does not contain the object: " + element);
			if (i == size() - 1) return false;
			T lower = get(i + 1);
			if (lower == null) return false;
			// Both setElementAt calls are nested and silent; the single event below covers slots i
			// and i+1.
			setElementAt(lower, i);
			setElementAt(element, i + 1);
			fireListeners(ListDataEvent.CONTENTS_CHANGED, i, i + 1);
		} finally {
			if (key != null)
				reservations.remove(key);
		}
		return true;
	}

	/**
	 * Verschiebt die betreffenden Elemente eine Stelle weiter nach vorne, sodass
	 * das auf seiner vorherigen Position stehende Element zurück geschoben
	 * wird. Dies wird so durchgeführt, dass die relative Position der Elemente
	 * sich nicht ändert.
	 * 
	 * @return das Ergebnis der letzten Verschiebung
	 */
	public boolean moveUp(T[] obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key))
			key = null;
		boolean returnValue = true;
		try {
			// ordered lists the chosen elements in their current list order. The size check
			// rejects the call when the matches do not number exactly obj.length, as when an entry
			// is absent.
			List<T> ordered = isolateSortedElements(obj);
			if (ordered.size() != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
			// Elements are moved one at a time in reverse list order, and the result of the last
			// move is returned.
			for (int i = ordered.size() - 1; i >= 0; i--) {
				// Working from the back keeps neighbours from undoing each other: for [a,b,c] and
				// {a,b}, b moves first giving [a,c,b], then a giving [c,a,b]. Front-first order
				// would move a past b and then b back, ending at [a,b,c].
				returnValue = moveUp(ordered.get(i));
			}
			if (key != null) {
				// One summary event over 0..size() follows all the moves.
				fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
			}
		} finally {
			if (key != null)
				reservations.remove(key);
		}
		return returnValue;
	}

	/**
	 * Wobei nur dann <i>true</i> zurückgeliefert wird, wenn mindestens ein
	 * Element verschoben wurde
	 */
	public boolean toBack(T[] obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key))
			key = null;
		boolean changeOccurred = false;
		try {
			List<T> ordered = isolateSortedElements(obj);
			if (ordered.size() != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
			for (int i = ordered.size() - 1; i >= 0; i--) {
				boolean moved = true;
				// Each element, starting with the last in list order, is swapped toward index 0
				// until moveDown returns false at index 0 or at a null predecessor. For [a,b,c]
				// and {a,c}, c reaches the front giving [c,a,b], then a passes it giving [a,c,b],
				// so a stays before c.
				while (moved) {
					moved = moveDown(ordered.get(i));
					if (moved) changeOccurred = true;
				}
			}
			// Fires only when at least one swap happened, which is also the return value.
			if (key != null && changeOccurred) {
				fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
		return changeOccurred;
	}

	public boolean toIndex(T[] obj, int index) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) key = null;
		boolean changeOccurred = false;
		try {
			List<T> orderedElements = isolateSortedElements(obj);
			if (orderedElements.size() != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
			int numBeforeIndex = 0;
			// Positions are recorded before removal so that afterwards a move can be detected by
			// comparing them with each element's new indexOf.
			int[] positionsBeforeReorder = new int[orderedElements.size()];
			for (int i = 0; i < orderedElements.size(); i++) {
				int currentPosition = indexOf(orderedElements.get(i));
				positionsBeforeReorder[i] = currentPosition;
				if (currentPosition < index) {
					numBeforeIndex++;
				}
			}
			// Removal and reinsertion run nested under this reservation and fire nothing
			// themselves.
			removeAll(orderedElements);
			int insertIndex = index;
			if(numBeforeIndex > 0) {
				insertIndex -= (numBeforeIndex - 1);
			}
			if (insertIndex > getSize()) {
				insertIndex = getSize();
			}
			// addAll clamps index to the shortened size. Example: [a,b,c,d] with {b} and index 3:
			// removal gives [a,c,d], insertion at 3 gives [a,c,d,b], and b's index goes from 1 to
			// 3, so changeOccurred becomes true.
			addAll(index, orderedElements);			
			for (int i = 0; i < orderedElements.size(); i++) {
				if (indexOf(orderedElements.get(i)) != positionsBeforeReorder[i]) {
					changeOccurred = true;
				}
			}
			if (key != null && changeOccurred) {
				fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
		return changeOccurred;
	}

	/**
	 * Wobei nur dann <i>true</i> zurückgeliefert wird, wenn mindestens ein
	 * Element verschoben wurde
	 */
	public boolean toFront(T[] obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		boolean changeOccurred = false;
		try {
			List<T> ordered = isolateSortedElements(obj);
			if (ordered.size() != obj.length) {
				throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
			}
			// Each chosen element, starting with the first in list order, is swapped toward the
			// end until moveUp returns false at the last index or at a null successor. For [a,b,c]
			// and {a,b}, a reaches the end giving [b,c,a], then b passes c and a giving [c,a,b],
			// so a stays before b.
			for (int i = 0; i < ordered.size(); i++) {
				boolean moved = true;
				while (moved) {
					moved = moveUp(ordered.get(i));
					if (moved)
						changeOccurred = true;
				}
			}
			if (key != null && changeOccurred) {
				fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
			}
		} finally {
			if (key != null)
				reservations.remove(key);
		}
		return changeOccurred;
	}

	/**
	 * Führt die Methode moveDown(T element) nacheinander für jedes übergebene
	 * Element aus. Dessen Ziel ist es, die relative Position der übergebenen
	 * Elemente zu einander beizubehalten.
	 * 
	 * @return das Ergebnis der letzten Verschiebung
	 */
	public boolean moveDown(T[] obj) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key))
			key = null;
		// ret starts true, so an empty array returns true and still fires the summary event.
		boolean ret = true;
		try {
			List<T> ordered = isolateSortedElements(obj);
			if (ordered.size() != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
			// Processed in list order, mirroring moveUp(T[]): for [a,b,c] and {b,c}, b moves first
			// giving [b,a,c], then c giving [b,c,a].
			for (int i = 0; i < ordered.size(); i++) {
				ret = moveDown(ordered.get(i));
			}
			if (key != null) {
				fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
			}
		} finally {
			if (key != null)
				reservations.remove(key);
		}
		return ret;
	}

	/**
	 * Sucht nach den übergebenen Elementen in dieser Liste und gibt sie als
	 * Liste per Index sortiert zurück.
	 */
	private List<T> isolateSortedElements(T[] obj) {
		// The toArray snapshot is scanned in order, and each obj entry identical (==) to a list
		// entry is added, so the result follows list order, not array order. The nested loops cost
		// list size times obj.length comparisons.
		Object[] current = toArray();
		Vector<T> result = new Vector<T>(obj.length);
		for (int i = 0; i < current.length; i++) {
			for (int j = 0; j < obj.length; j++) {
				if (current[i] == obj[j])
					result.add(obj[j]);
			}
		}
		return result;
	}

	/**
	 * Verschiebt das betreffende Element eine Stelle weiter nach hinten, sodass
	 * das auf seiner vorherigen Position stehende Element nach vorne geschoben
	 * wird.
	 * 
	 * @param element
	 * @return <i>true</i> wenn geändert wurde <i>false</i> ansonsten
	 * @see #moveUp(Object element)
	 */
	public boolean moveDown(T element) {
		Thread key = Thread.currentThread();
		if (!reservations.add(key)) {
			key = null;
		}
		try {
			// "Down" swaps with the next lower index: [a,b,c] with c gives [a,c,b]. An absent
			// element throws. Index 0, or a null predecessor, returns false without change.
			int i = indexOf(element);
			if (i == -1) {
				throw new IllegalArgumentException("This list does not contain the element: " + element);
			}
			if (i == 0) {
				return false;
			}
			T upper = get(i - 1);
			if (upper == null) {
				return false;
			}
			setElementAt(upper, i);
			setElementAt(element, i - 1);
			if (key != null) {
				// The range is passed as i, i-1, with the higher index first.
				fireListeners(ListDataEvent.CONTENTS_CHANGED, i, i - 1);
			}
		} finally {
			if (key != null) {
				reservations.remove(key);
			}
		}
		return true;
	}

	/**
	 * model becomes the source of every TableModelEvent built in fireListeners; set it before any
	 * table listener is notified, because a null source makes event construction fail.
	 */
	public void setTableModel(TableModel model) {
		this.model = model;
	}
}
