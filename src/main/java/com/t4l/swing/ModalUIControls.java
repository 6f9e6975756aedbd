package com.t4l.swing;

import com.t4l.awt.InspectorLayout;
import com.t4l.prefs.general.UIPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Rows of controls (an identifier, a control and a trailing control) whose components depend on
 * the user interface mode: each row has default components, and may have others for a mode
 * (such as touch screens).
 */
public class ModalUIControls {
	static class Row {
		final JComponent identifier, lhs, rhs;
		final boolean stretch;

		Row(JComponent identifier, JComponent lhs, boolean stretch, JComponent rhs) {
			this.identifier = identifier;
			this.lhs = lhs;
			this.stretch = stretch;
			this.rhs = rhs;
		}
	}

	final List<Row> defaults = new ArrayList<Row>();
	final Map<UIPreference.Mode, List<Row>> byMode = new HashMap<UIPreference.Mode, List<Row>>();

	/**
	 * Gaps are padded with nulls so rows can be set in any order. Setting the same row again
	 * replaces it.
	 */
	static void put(List<Row> list, int row, Row r) {
		while (list.size() <= row) list.add(null);
		list.set(row, r);
	}

	/** Sets the default components of a row. */
	public void addControls(JComponent identifier, JComponent lhs, boolean stretch, JComponent rhs, int row) {
		put(defaults, row, new Row(identifier, lhs, stretch, rhs));
	}

	/** Sets the components of a row in one mode. */
	public void addControls(JComponent identifier, JComponent lhs, boolean stretch, JComponent rhs,
			UIPreference.Mode mode, int row) {
		List<Row> list = byMode.get(mode);
		if (list == null) {
			list = new ArrayList<Row>();
			byMode.put(mode, list);
		}
		put(list, row, new Row(identifier, lhs, stretch, rhs));
	}

	/**
	 * The current mode's row wins. The default is used where the mode has none, and null is
	 * returned if neither has one.
	 */
	Row getRow(int row) {
		List<Row> list = byMode.get(UIPreference.getMode());
		if (list != null && row < list.size() && list.get(row) != null) return list.get(row);
		return row < defaults.size() ? defaults.get(row) : null;
	}

	/**
	 * This is the longest of all lists, so rows that only exist in some mode are counted. Gaps
	 * come back as null rows.
	 */
	int getRowCount() {
		int n = defaults.size();
		for (List<Row> list : byMode.values()) {
			n = Math.max(n, list.size());
		}
		return n;
	}

	public JComponent getIdentifier(int row) {
		Row r = getRow(row);
		return r == null ? null : r.identifier;
	}

	public JComponent getLHS(int row) {
		Row r = getRow(row);
		return r == null ? null : r.lhs;
	}

	public JComponent getRHS(int row) {
		Row r = getRow(row);
		return r == null ? null : r.rhs;
	}

	/** The components of every row in the current mode, as {identifier, control, trailing}. */
	public JComponent[][] getComponents() {
		List<JComponent[]> v = new ArrayList<JComponent[]>();
		for (int a = 0; a < getRowCount(); a++) {
			Row r = getRow(a);
			if (r != null) v.add(new JComponent[] { r.identifier, r.lhs, r.rhs });
		}
		return v.toArray(new JComponent[0][]);
	}

	/** Adds the rows of the current mode to an inspector layout. */
	public boolean addToInspector(InspectorLayout layout) {
		for (int a = 0; a < getRowCount(); a++) {
			Row r = getRow(a);
			if (r != null) layout.addRow(r.identifier, r.lhs, r.stretch, r.rhs);
		}
		// This always returns true.
		return true;
	}
}
