/*
 * The spinner's text field parses typed numbers as Doubles, with no grouping separators, and when
 * the spinner's model is a BoundedSpinnerNumberModel it clamps the parsed number with that model's
 * clamp before the spinner gets it.
 */
package com.t4l.swing;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The editor of a spinner with a BoundedSpinnerNumberModel: a typed value outside the range is
 * taken as the nearest limit instead of being refused.
 */
public class BoundedSpinnerNumberEditor extends JSpinner.NumberEditor {
	private static final long serialVersionUID = 1L;

	public BoundedSpinnerNumberEditor(final JSpinner spinner) {
		super(spinner);
		DecimalFormat format = getFormat();
		format.setGroupingUsed(false);
		NumberFormatter formatter = new NumberFormatter(format) {
			private static final long serialVersionUID = 1L;

			@Override
			public Object stringToValue(String text) throws ParseException {
				Object o = super.stringToValue(text);
				// For a range of 0 to 100, typing 150 gives 100.0 rather than a refused edit.
				if (o instanceof Number && spinner.getModel() instanceof BoundedSpinnerNumberModel) {
					return Double.valueOf(((BoundedSpinnerNumberModel) spinner.getModel()).clamp(((Number) o).doubleValue()));
				}
				return o;
			}
		};
		// Doubles match the values the bounded model stores.
		formatter.setValueClass(Double.class);
		JFormattedTextField field = getTextField();
		field.setFormatterFactory(new DefaultFormatterFactory(formatter));
		field.setEditable(true);
	}
}
