/*
 * Wraps a JSpinner of whole numbers and clamps every value it is given into the range; listeners
 * are attached to the spinner itself.
 */
package com.t4l.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/** A spinner of whole numbers between a minimum and a maximum. */
public class IntegerPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	final JSpinner spinner;

	public IntegerPanel(int min, int max, int value, int columns) {
		super(new BorderLayout());
		setOpaque(false);
		// The start value is clamped first because SpinnerNumberModel rejects a value outside its
		// range; with min 0, max 10 and value 15 the spinner starts at 10.
		spinner = new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, max, 1));
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(columns);
		add(spinner, BorderLayout.CENTER);
	}

	public int getInt() {
		return ((Number) spinner.getValue()).intValue();
	}

	public void setInt(int i) {
		SpinnerNumberModel m = (SpinnerNumberModel) spinner.getModel();
		int min = ((Number) m.getMinimum()).intValue(), max = ((Number) m.getMaximum()).intValue();
		// Clamped against the model's current bounds, so setInt(-5) on 0..10 shows 0.
		spinner.setValue(Integer.valueOf(Math.max(min, Math.min(max, i))));
	}

	public void addChangeListener(ChangeListener l) {
		// Events come from the spinner, so their source is the spinner, not this panel.
		spinner.addChangeListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		spinner.removeChangeListener(l);
	}
}
