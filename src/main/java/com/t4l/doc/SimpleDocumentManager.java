/*
 * Keeps an ordered list of document editors, optionally capped in size, and tracks which editor is
 * selected. Every list edit reaches myDataListener, which hooks each editor's action manager to
 * relay action and locking events, forwards the list event to data listeners, repairs the
 * selection and fires change listeners when the selected editor differs from lastSelection. Values
 * given to set are stored in setValues, pushed to every current editor, and pushed again to
 * editors added later by a listener installed on the first set call. The constructor must register
 * myDataListener for any of this to happen.
 */
package com.t4l.doc;

import com.google.common.collect.Sets;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.util.WeakReferenceKey;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SimpleDocumentManager implements MutableDocumentManager {

	public int getDocumentEditorLimit() {
		return documentLimit;
	}

	/**
	 * Guards against stacking limit dialogs: documentLimitExceeded returns early while it is true,
	 * and it is set on the event thread just before the dialog call and cleared once that call
	 * returns.
	 */
	boolean documentLimitMessageShowing = false;

	public void documentLimitExceeded() {
		if (documentLimitMessageShowing) {
			return;
		}
		// The dialog is shown through invokeLater so it runs on the Swing event thread; the flag
		// is checked again there because several runnables can be queued before the first one
		// runs.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (!documentLimitMessageShowing) {
					documentLimitMessageShowing = true;
					MessageDialog.showErrorDialog(
							getRootFrame(),
							Strings.getDefaultStrings().get(
									"SimpleDocumentManager.LimitExceeded",
									documentLimit));
							documentLimitMessageShowing = false;
				}

			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Each single-element add override refuses the element once size reaches documentLimit, unless
	 * the limit is negative, which means no cap; with a limit of 3 and 3 editors, add returns
	 * false and shows the warning, and a limit of 0 refuses every add.
	 */
	@SuppressWarnings("serial")
	public final WatchableVector list = new WatchableVector() {

		@Override
		public void add(int index, Object element) {
			if (documentLimit >= 0 && size() >= documentLimit) {
				documentLimitExceeded();
				return;
			}
			super.add(index, element);
		}

		@Override
		public void insertElementAt(Object element, int index) {
			if (documentLimit >= 0 && size() >= documentLimit) {
				documentLimitExceeded();
				return;
			}
			super.insertElementAt(element, index);
		}

		@Override
		public boolean add(Object element) {
			if (documentLimit >= 0 && size() >= documentLimit) {
				documentLimitExceeded();
				return false;
			}
			return super.add(element);
		}

		@Override
		public void addElement(Object element) {
			if (documentLimit >= 0 && size() >= documentLimit) {
				documentLimitExceeded();
				return;
			}
			super.add(element);
		}

		@Override
		public boolean addAll(Collection elements) {
			// An empty collection returns false without a warning.
			if (elements.size() == 0) {
				return false;
			}

			elements = filter(elements);
			// The warning appears only when nothing fits; a partly trimmed batch is added
			// silently, e.g. limit 5, size 3, four editors offered: the first two are added and no
			// dialog is shown.
			if (elements.size() == 0) {
				documentLimitExceeded();
			}
			return super.addAll(elements);
		}

		/** Trims the collection so that the document limit is not exceeded. */
		@SuppressWarnings("unchecked")
		private Collection filter(Collection elements) {
			if (documentLimit < 0) {
				return elements;
			}
			if ((elements.size() + size()) <= documentLimit) {
				return elements;
			}

			// No room left, so nothing from the batch is added.
			if (documentLimit - size() <= 0) {
				return new Vector();
			}

			// Copying into a Vector fixes the iteration order so subList can take the first
			// documentLimit - size() elements; in the example above that is subList(0, 2).
			Vector copy = new Vector();
			copy.addAll(elements);
			return copy.subList(0, documentLimit - size());
		}

		@Override
		public boolean addAll(int index, Collection elements) {
			if (elements.size() == 0) {
				return false;
			}
			elements = filter(elements);
			if (elements.size() == 0) {
				documentLimitExceeded();
			}
			return super.addAll(index, elements);
		}

	};
	/**
	 * listeners holds ChangeListeners and dataListeners holds ListDataListeners; both stay null
	 * until the first registration.
	 */
	protected Vector listeners, dataListeners;
	/**
	 * -1 means no editor is selected.
	 */
	protected int selectedIndex = -1;
	protected JFrame frame;

	protected Set<ActionManagerListener> actionListeners = Sets
			.newLinkedHashSet();

	protected Set<CollaborationGroup.LockingListener> lockingListeners = Sets.newLinkedHashSet();

	/**
	 * Any negative value disables the cap in the list overrides.
	 */
	int documentLimit = -1;

	@Override
	public void addActionListener(ActionManagerListener l) {
		actionListeners.add(l);
	}

	@Override
	public void removeActionListener(ActionManagerListener l) {
		actionListeners.remove(l);
	}

	@Override
	public void addLockingListener(CollaborationGroup.LockingListener listener) {
		lockingListeners.add(listener);
	}

	@Override
	public void removeLockingListener(CollaborationGroup.LockingListener listener) {
		lockingListeners.remove(listener);
	}

	public boolean setSelectedDocumentEditor(DocumentEditor docEditor) {
		// indexOf returns -1 for an editor not in the list, which clears the selection.
		return setSelectedDocumentEditor(list.indexOf(docEditor));
	}

	public boolean containsDocumentEditor(DocumentEditor docEditor) {
		for (int i = 0; i < getDocumentEditorCount(); i++) {
			// Compares by identity, whereas list.indexOf compares with equals.
			if (getDocumentEditor(i) == docEditor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With editors present and no selection, the first one is selected; an index past the end
	 * moves to the last editor, e.g. size 3 and index 5 becomes index 2. Both go through the
	 * setter and so fire change listeners.
	 */
	private void forceSelection() {
		if (list.size() > 0 && selectedIndex == -1) {
			setSelectedDocumentEditor((DocumentEditor) list.get(0));
		}
		if (selectedIndex >= list.size() && list.size() > 0) {
			setSelectedDocumentEditor((DocumentEditor) list.get(list.size() - 1));
		}
		// Reached only when the list is empty; the index is reset directly, firing no event, and
		// callers compare against lastSelection afterwards.
		if (selectedIndex >= list.size()) {
			selectedIndex = -1;
		}
	}

	/**
	 * Fans each editor's action events out to actionListeners; an exception from one listener is
	 * printed and the rest still run.
	 */
	protected ActionManagerListener myActionListener = new ActionManagerListener() {

		@Override
		public void actionPerformed(ActionManagerEvent e) {
			for (ActionManagerListener listener : actionListeners) {
				try {
					listener.actionPerformed(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Same fan-out for locking messages, with the same per-listener exception handling.
	 */
	protected CollaborationGroup.LockingListener myLockingListener = new CollaborationGroup.LockingListener() {

		@Override
		public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
			for (CollaborationGroup.LockingListener l : lockingListeners) {
				try {
					l.onLockingMessage(lockingMessage);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	protected ListDataListener myDataListener = new ListDataListener() {

		// Runs for every editor on each add or change event, not only for the new ones.
		private void addDelegateListeners() {
			for (int i = 0; i < list.size(); i++) {
				((DocumentEditor) list.get(i)).getActionManager()
						.addActionListener(myActionListener);
				((DocumentEditor) list.get(i)).getActionManager()
						.addLockingListener(myLockingListener);
			}
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			addDelegateListeners();
			// Without data listeners only the selection is repaired, and the lastSelection
			// comparison below is skipped.
			if (dataListeners == null) {
				forceSelection();
				return;
			}
			for (int i = 0; i < dataListeners.size(); i++) {
				try {
					((ListDataListener) dataListeners.get(i))
							.contentsChanged(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			forceSelection();

			// Catches a different editor at an unchanged index: selecting index 0 and removing
			// that editor leaves index 0 pointing at the former second editor, which differs from
			// lastSelection, so listeners fire.
			if (selectedIndex >= 0 && selectedIndex < list.size()) {
				if (list.get(selectedIndex) != lastSelection) {
					fireChangeListeners();
				}
			} else if (lastSelection != null) {
				fireChangeListeners();
			}
		}

		@Override
		public void intervalAdded(ListDataEvent e) {
			addDelegateListeners();
			if (dataListeners == null) {
				forceSelection();
				return;
			}
			for (int i = 0; i < dataListeners.size(); i++) {
				try {
					((ListDataListener) dataListeners.get(i))
							.intervalAdded(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Adding editors only repairs the selection; no lastSelection comparison is made here.
			forceSelection();

		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			if (dataListeners == null) {
				forceSelection();
				return;
			}
			for (int i = 0; i < dataListeners.size(); i++) {
				try {
					((ListDataListener) dataListeners.get(i))
							.intervalRemoved(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			forceSelection();
			if (selectedIndex >= 0 && selectedIndex < list.size()) {
				if (list.get(selectedIndex) != lastSelection) {
					fireChangeListeners();
				}
			} else {
				if (lastSelection != null) {
					fireChangeListeners();
				}
			}
		}
	};
	/**
	 * Editor recorded by setSelectedDocumentEditor(int) and compared by identity after list
	 * events.
	 */
	private Object lastSelection;

	public void removeAllDocumentEditors() {
		for (int i = 0; i < getDocumentEditorCount(); i++) {
			((DocumentEditor) list.get(i)).release();
		}
		list.clear();
	}

	public void removeDocumentEditor(int index) {
		// The list is raw, so the element is released only when it is a DocumentEditor.
		if (list.get(index) instanceof DocumentEditor) {
			((DocumentEditor) list.get(index)).release();
		}
		list.remove(index);
	}

	@Override
	public void removeDocumentEditor(DocumentEditor e) {
		removeDocumentEditor(e, true);
	}

	@Override
	public void removeDocumentEditor(DocumentEditor e, boolean release) {
		if (release) {
			e.release();
		}
		list.remove(e);
	}

	public void addListDataListener(ListDataListener l) {
		if (dataListeners == null) {
			dataListeners = new Vector();
		}
		if (dataListeners.contains(l)) {
			return;
		}
		dataListeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		if (dataListeners == null) {
			return;
		}
		dataListeners.remove(l);
	}

	public SimpleDocumentManager(JFrame frame) {
		this(frame, -1);
	}

	/**
	 * Registering myDataListener here is what keeps the selection and event relays in step with
	 * the list.
	 */
	public SimpleDocumentManager(JFrame frame, int documentLimit) {
		this.documentLimit = documentLimit;
		this.frame = frame;
		list.addListDataListener(myDataListener);
	}

	public int getDocumentLimit() {
		return documentLimit;
	}

	public void setDocumentEditor(DocumentEditor docEditor, int index) {
		list.setElementAt(docEditor, index);
	}

	public boolean canAddDocumentEditor() {
		// Passing null runs the limit check, showing the warning when full, without adding
		// anything.
		return addDocumentEditor(null);
	}

	public boolean addDocumentEditor(DocumentEditor docEditor) {
		int l = getDocumentLimit();
		// Only limits of 1 or more are checked here; a limit of 0 is still enforced by the list's
		// add override.
		if (l >= 1 && list.size() >= l) {
			documentLimitExceeded();
			return false;
		}
		if (docEditor != null) {
			list.add(docEditor);
		}
		return true;
	}

	public WatchableVector getList() {
		return list;
	}

	public JFrame getRootFrame() {
		// Without a frame, a new JFrame is created once and cached for dialogs.
		if (frame == null) {
			frame = new JFrame();
		}
		return frame;
	}

	public void addChangeListener(ChangeListener l) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if (listeners.contains(l)) {
			return;
		}
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if (listeners == null) {
			return;
		}
		listeners.remove(l);
	}

	public int getDocumentEditorCount() {
		return list.size();
	}

	public DocumentEditor getDocumentEditor(int index) {
		// Out-of-range indices give null instead of throwing.
		if (index >= list.size()) {
			return null;
		}
		if (index < 0) {
			return null;
		}
		return (DocumentEditor) list.get(index);
	}

	public DocumentEditor getSelectedDocumentEditor() {
		// A stale index is clamped to the last editor, firing listeners; on an empty list it
		// becomes -1 and null is returned.
		if (selectedIndex >= list.size()) {
			setSelectedDocumentEditor(list.size() - 1);
		}

		if (selectedIndex < 0) {
			return null;
		}
		return (DocumentEditor) list.get(selectedIndex);
	}

	public int getSelectedDocumentEditorIndex() {
		return selectedIndex;
	}

	public boolean setSelectedDocumentEditor(int index) {
		// Returns true and fires listeners only when the index actually changes; the index is not
		// range-checked, and an out-of-range value sets lastSelection to null.
		if (selectedIndex != index) {
			selectedIndex = index;
			if (index >= 0 && index < list.size()) {
				lastSelection = list.get(selectedIndex);
			} else {
				lastSelection = null;
			}
			fireChangeListeners();
			return true;
		}
		return false;
	}

	protected void fireChangeListeners() {
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			// Each listener gets its own ChangeEvent, and an exception is printed without stopping
			// the loop.
			try {
				((ChangeListener) listeners.get(i)).stateChanged(new ChangeEvent(
						this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Object get(String key, Object defaultValue) {
		DocumentEditor e = getSelectedDocumentEditor();
		if (e == null) {
			// With no selected editor, stored values answer instead; a key last set to null was
			// removed and yields defaultValue.
			if (setValues.containsKey(key)) {
				return setValues.get(key);
			}
			return defaultValue;
		}
		return e.get(key, defaultValue);
	}

	/**
	 * setValues keeps the latest non-null value per key; updatedSet marks, through
	 * WeakReferenceKey equality, the editors that have already received those values.
	 */
	Hashtable setValues = new Hashtable();
	Vector updatedSet;

	public void set(String key, Object newValue) {
		if (updatedSet == null) {
			updatedSet = new Vector();
			// Installed once, on the first call; on any add or change it gives each unmarked
			// editor every stored pair and then marks it.
			list.addListDataListener(new ListDataListener() {

				@Override
				public void contentsChanged(ListDataEvent e) {
					intervalAdded(e);
				}

				@Override
				public void intervalAdded(ListDataEvent e) {
					for (int i = 0; i < list.size(); i++) {
						if (!updatedSet.contains(new WeakReferenceKey(list
								.get(i)))) {
							DocumentEditor editor = (DocumentEditor) list.get(i);
							Enumeration keys = setValues.keys();
							while (keys.hasMoreElements()) {
								Object mapKey = keys.nextElement();
								editor.set(mapKey, setValues.get(mapKey));
							}
							updatedSet.add(new WeakReferenceKey(
									editor));
						}
					}
				}

				@Override
				public void intervalRemoved(ListDataEvent e) {
					// removed editors need no values applied
				}
			});
		}
		// Cleared so the marks reflect only this call; the loop below marks every current editor
		// again.
		updatedSet.clear();
		if (newValue == null) {
			setValues.remove(key);
		} else {
			setValues.put(key, newValue);
		}
		for (int i = 0; i < getDocumentEditorCount(); i++) {
			DocumentEditor e = getDocumentEditor(i);
			// A null value still reaches the editors even though it is removed from setValues.
			e.set(key, newValue);
			updatedSet.add(new WeakReferenceKey(e));
		}
	}

	@Override
	public boolean reorder(int[] fromIndices, int toIndex) {
		// A single index of -1 means nothing to move.
		if (fromIndices.length == 1 && fromIndices[0] == -1) {
			return false;
		}
		// The selected editor is captured before moving and reselected afterwards, so the
		// selection follows the editor: if it sits at index 0 and ends at index 2, selectedIndex
		// becomes 2.
		DocumentEditor selectedEditor = getSelectedDocumentEditor();
		DocumentEditor[] editorsToMove = new DocumentEditor[fromIndices.length];

		for (int i = 0; i < fromIndices.length; i++) {
			editorsToMove[i] = (DocumentEditor) list.get(fromIndices[i]);
		}

		boolean returnValue = list.toIndex(editorsToMove, toIndex);

		if (selectedEditor != null) {
			setSelectedDocumentEditor(selectedEditor);
		}

		return returnValue;
	}
}
