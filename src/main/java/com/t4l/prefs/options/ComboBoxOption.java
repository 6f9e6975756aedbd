/*
 * Binds one stored preference to a labelled combo box of fixed choices. Values are kept as text:
 * save writes String.valueOf of the selected choice's value, and getStoredIndex finds the choice
 * whose value prints the same text. load and isDirty therefore work by index. The label and the
 * combo box sit side by side in the one panel that getComponent returns.
 */
package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;

import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A labelled combo box for a preference that takes one of several values.
 */
public class ComboBoxOption extends PreferenceOption {
	protected final PreferenceOptionValue[] values;
	protected final int defaultIndex;
	/**
	 * Shares the tooltip with the combo box; its text is reset by updateLocale.
	 */
	protected final JLabel label = new JLabel();
	protected final JComboBox comboBox;
	protected final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

	@SuppressWarnings("unchecked")
	public ComboBoxOption(String key, String labelKey, String tooltipKey, PreferenceOptionValue[] values,
			int defaultIndex) {
		super(key, labelKey, tooltipKey);
		this.values = values;
		this.defaultIndex = defaultIndex;
		// The box shows each choice through its toString, so the visible text is the choice's
		// label, not its stored value.
		comboBox = new JComboBox(values);
		panel.setOpaque(false);
		panel.add(label);
		panel.add(comboBox);
		updateLocale(Locale.getDefault());
	}

	public JComponent getComponent() {
		return panel;
	}

	/** The index of the stored value, or the default index if it is not one of the values. */
	protected int getStoredIndex() {
		String s = PreferenceManager.roaming.getString(key, null);
		if (s != null) {
			for (int i = 0; i < values.length; i++) {
				// Matching by text lets a stored "50" find a choice whose value prints as "50".
				if (s.equals(String.valueOf(values[i].value)))
					return i;
			}
		}
		// A stored string that matches no choice falls back here, just as a missing one does.
		return defaultIndex;
	}

	/** The value chosen in the combo box. */
	public Object getSelectedValue() {
		PreferenceOptionValue v = (PreferenceOptionValue) comboBox.getSelectedItem();
		return v == null ? null : v.value;
	}

	public void load() {
		comboBox.setSelectedIndex(getStoredIndex());
	}

	public boolean save() {
		Object v = getSelectedValue();
		PreferenceManager.roaming.setString(key, v == null ? null : String.valueOf(v));
		return true;
	}

	public boolean isDirty() {
		// Compares indices, so an unknown stored value counts as defaultIndex; with default 2,
		// selecting index 2 is then not dirty.
		return comboBox.getSelectedIndex() != getStoredIndex();
	}

	public void updateLocale(Locale l) {
		label.setText(getLabel());
		String tip = getToolTip();
		label.setToolTipText(tip);
		comboBox.setToolTipText(tip);
		// Repaints so the items, drawn from their labels, are drawn again after a language change.
		comboBox.repaint();
	}
}
