/*
 * A combo box that keeps each added item's key in itemKeys and shows a translated display value in
 * the model. Plain Strings are looked up in the Strings set; other objects are shown as they are.
 * updateLocale switches the Strings locale and refreshes the tooltip. If any stored key is
 * Localizable, it also rebuilds the model, sorting it when alwaysSort is set. While the model is
 * rebuilt, the suspended flag stops action and item events. Action listeners are wrapped so that
 * their exceptions are printed and never passed back to the caller.
 */
package com.t4l.i18n;

import com.t4l.io.NaturalStringComparator;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class LocalizedComboBox extends JComboBox implements Localizable {
	Strings strings;
	String key;
	/**
	 * Holds the keys passed to addItem, while the model holds their display values; when sorted,
	 * the two lists can be in different orders.
	 */
	ArrayList itemKeys = new ArrayList();
	boolean alwaysSort = false;

	public LocalizedComboBox(Strings strings, String key) {
		this(strings, key, null, false);
	}

	public LocalizedComboBox(Strings strings, String key, String[] items) {
		this(strings, key, items, false);
	}
	
	/**
	 * These convenience constructors leave key null and do not call updateLocale, so no key +
	 * "Tip" tooltip is ever looked up for them.
	 */
	public LocalizedComboBox(String toolTipKey) {
		super();
		strings = Strings.DEFAULT;
		setToolTipText(new LocalizedString.Basic(strings, toolTipKey));
	}
	
	public LocalizedComboBox() {
		super();
		strings = Strings.DEFAULT;
	}
	
	public LocalizedComboBox(ComboBoxModel model) {
		super(model);
		strings = Strings.DEFAULT;
	}
	
	public LocalizedComboBox(String tooltipKey, Object[] items) {
		super(items);
		strings = Strings.DEFAULT;
		setToolTipText(new LocalizedString.Basic(strings, tooltipKey));
	}

	public LocalizedComboBox(Strings strings, String key, boolean alwaysSort) {
		this(strings, key, null, alwaysSort);
	}
	
	public LocalizedComboBox(Strings strings, String key, String[] items, boolean alwaysSort) {
		this.strings = strings;
		this.key = key;
		this.alwaysSort = alwaysSort;
		// The caller's array is sorted in place, and the comparator sees raw keys rather than the
		// translated text.
		if (items != null) {
			if (alwaysSort)
				Arrays.sort(items, comparator);
			for (int i = 0; i < items.length; i++) {
				addItem(items[i]);
			}
		}
		updateLocale(strings.getLocale());
	}
	
	@Override
	public void addActionListener(ActionListener l) {
		super.addActionListener(new ExceptionSafeActionListener(l));
	}
	
	@Override
	public void removeActionListener(ActionListener l) {
		ActionListener[] listeners = super.getActionListeners();
		// Searching from the end removes the most recently added wrapper for l first, and only one
		// per call; if no wrapper matches, l itself is removed.
		for (int i = listeners.length - 1; i >= 0; i--) {
			if (listeners[i] instanceof ExceptionSafeActionListener
					&& ((ExceptionSafeActionListener) listeners[i]).l == l) {
				super.removeActionListener(listeners[i]);
				return;
			}
		}
		super.removeActionListener(l);
	}
	
	@Override
	public void addItem(Object item) {
		itemKeys.add(item);
		_addItem(item);
	}
	
	@Override
	public void removeItem(Object item) {
		// The argument can be a key or a displayed value: a matching key removes its display
		// value; otherwise the first key whose display equals the argument is dropped and the
		// argument is removed from the model unchanged.
		if (itemKeys.remove(item)) {
			super.removeItem(_display(item));
		} else {
			for (Iterator iter = itemKeys.iterator(); iter.hasNext();) {
				Object k = iter.next();
				if (k != null && _display(k).equals(item)) {
					iter.remove();
					break;
				}
			}
			super.removeItem(item);
		}
	}
	
	private Object _display(Object item) {
		if (item instanceof String && !(item instanceof LocalizedString)) {
			// Uses the static lookup when no Strings instance is set; a missing translation (null)
			// shows the key itself.
			String v = strings != null ? strings.get((String) item) : Strings.Get((String) item);
			return v == null ? item : v;
		}
		return item;
	}
	
	@Override
	public void removeAllItems() {
		itemKeys.clear();
		super.removeAllItems();
	}

	private void _addItem(Object item) {
		super.addItem(_display(item));
	}
	
	/**
	 * Orders items naturally by a text taken from each one: a String as it is, a LocalizedString's
	 * translated text, the text of a text component or label, and otherwise toString().
	 */
	Comparator comparator = new Comparator() {
		NaturalStringComparator stringComparator = new NaturalStringComparator();

		public int compare(Object o1, Object o2) {
			String s1 = get(o1);
			String s2 = get(o2);
			return stringComparator.compare(s1, s2);
		}
		
		public String get(Object obj) {
			if (obj instanceof String)
				return (String) obj;
			else if (obj instanceof LocalizedString)
				return ((LocalizedString) obj).getLocalizedText();
			else if (obj instanceof JTextComponent)
				return ((JTextComponent) obj).getText();
			else if (obj instanceof JLabel)
				return ((JLabel) obj).getText();
			else return obj.toString();
		}
	};
	
	boolean suspended = false;
	
	LocalizedString toolTipText = null;
	
	public void setToolTipText(LocalizedString text) {
		toolTipText = text;
		updateToolTipText();
	}
	
	private void updateToolTipText() {
		if (toolTipText != null) {
			setToolTipText(toolTipText.getLocalizedText());
		} else if (key != null ) {
			// The tooltip is replaced only when a translation exists; otherwise the previous
			// tooltip stays.
			String localizedTip = strings.get(key + "Tip");
			if (localizedTip != null)
				setToolTipText(localizedTip);
		}
	}
	
	public void updateLocale(Locale l) {
		if (strings != null)
			strings.setLocale(l);
		updateToolTipText();
		updateItems();
	}
	
	private void updateItems() {
		suspended = true;
		try {
			// Rebuilds only when at least one key is Localizable; if every key is a plain String,
			// the model keeps the display values computed when the items were added.
			int localizedKeys = 0;
			for (Iterator iter = itemKeys.iterator(); iter.hasNext();) {
				Object item = iter.next();
				if (item instanceof Localizable)
					localizedKeys++;
			}
			if (localizedKeys > 0) {
				// The selection is saved before the model is cleared and restored afterwards;
				// because suspended is set, listeners see no events from the clear, the re-add or
				// the reselect.
				Object value = getSelectedItem();
				super.removeAllItems();
				Object[] array = new Object[itemKeys.size()];
				int ctr = 0;
				for (Iterator iter = itemKeys.iterator(); iter.hasNext();) {
					Object item = iter.next();
					if (item instanceof Localizable) {
						Locale locale = strings.getLocale();
						((Localizable)item).updateLocale(locale);
					}				
					array[ctr++] = item;
				}
				
				if (alwaysSort)
					Arrays.sort(array, comparator);
				
				for (int a = 0; a < array.length; a++) {
					_addItem(array[a]);
				}
				// A Localizable item is re-added as the same object, so the old selection still
				// matches it after the rebuild.
				this.setSelectedItem(value);
			}
		} finally {
			suspended = false;
		}
	}
	
	/**
	 * Drops events while updateItems rebuilds the model; this overrides JComboBox's protected
	 * event firing.
	 */
	protected void fireActionEvent() {
		if (suspended)
			return;
		super.fireActionEvent();
	}
	
	protected void fireItemStateChanged(ItemEvent e) {
		if (suspended)
			return;
		super.fireItemStateChanged(e);
	}

	/**
	 * Keeps the wrapped listener in l so that removeActionListener can find the wrapper by
	 * identity.
	 */
	static class ExceptionSafeActionListener implements ActionListener {
		ActionListener l = null;
		
		public ExceptionSafeActionListener(ActionListener listener) {
			l = listener;
		}
		
		public void actionPerformed(ActionEvent e) {
			try {
				l.actionPerformed(e);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
}
