package com.obberex.swing;

import com.obberex.math.Length;
import com.t4l.prefs.PreferenceManager;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatter;

/**
 * A spinner of a Length (such as "0.5 in"). The limits and step depend on the unit; typing a
 * value with another unit's abbreviation switches the unit.
 */
public class LengthSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	/**
	 * Up to three decimals with no trailing zeros: 0.5 shows as "0.5" and 1.23456 as "1.235".
	 */
	static final DecimalFormat FORMAT = new DecimalFormat("0.###");

	static class LengthModel extends AbstractSpinnerModel {
		private static final long serialVersionUID = 1L;
		Length value;
		final Map<Length.Unit, Length> min, max, step;

		LengthModel(Length value, Map<Length.Unit, Length> min, Map<Length.Unit, Length> max,
				Map<Length.Unit, Length> step) {
			this.value = value;
			this.min = min;
			this.max = max;
			this.step = step;
		}

		public Object getValue() {
			// A copy is returned, so changes by a caller do not reach the model.
			return new Length(value.getValue(), value.getUnit());
		}

		public void setValue(Object o) {
			Length l = (Length) o;
			// Limits are looked up by the unit of the new value. A unit missing from a table has
			// no limit.
			Length lo = min == null ? null : min.get(l.getUnit());
			Length hi = max == null ? null : max.get(l.getUnit());
			Length v = new Length(l.getValue(), l.getUnit());
			// A clamped value keeps the incoming unit, because the limit is converted into it.
			if (lo != null && v.compareTo(lo) < 0) v = new Length(lo.getValue(l.getUnit()), l.getUnit());
			if (hi != null && v.compareTo(hi) > 0) v = new Length(hi.getValue(l.getUnit()), l.getUnit());
			// A change of unit alone still fires, so the text is redrawn in the new unit.
			if (v.equals(value) && v.getUnit().equals(value.getUnit())) return;
			value = v;
			fireStateChanged();
		}

		Length stepped(int dir) {
			Length s = step == null ? null : step.get(value.getUnit());
			// With no step for the unit, the step is 1.
			double d = s == null ? 1 : s.getValue(value.getUnit());
			Length next = new Length(value.getValue() + dir * d, value.getUnit());
			Length limit = dir > 0 ? (max == null ? null : max.get(value.getUnit()))
					: (min == null ? null : min.get(value.getUnit()));
			// A step past the limit gives null, which the spinner takes as no next or previous
			// value. The step is refused rather than clamped: with max 10, value 9.5 and step 1,
			// the up arrow does nothing.
			if (limit != null && (dir > 0 ? next.compareTo(limit) > 0 : next.compareTo(limit) < 0)) return null;
			return next;
		}

		public Object getNextValue() {
			return stepped(1);
		}

		public Object getPreviousValue() {
			return stepped(-1);
		}
	}

	/** Shows a Length as "value abbreviation" and reads it back. */
	static class LengthFormatter extends DefaultFormatter {
		private static final long serialVersionUID = 1L;
		final LengthModel model;

		LengthFormatter(LengthModel model) {
			this.model = model;
			setOverwriteMode(false);
			// The text is parsed only when committed, not on each keystroke, so partial input such
			// as "2 c" is not rejected while typing.
			setCommitsOnValidEdit(false);
		}

		@Override
		public String valueToString(Object value) {
			if (!(value instanceof Length)) return "";
			Length l = (Length) value;
			return FORMAT.format(l.getValue()) + " " + l.getUnit().getAbbreviation();
		}

		@Override
		public Object stringToValue(String text) throws java.text.ParseException {
			String s = text.trim();
			// Text without a known abbreviation keeps the current unit, so "3" while showing
			// centimeters means 3 cm.
			Length.Unit unit = ((Length) model.getValue()).getUnit();
			for (Length.Unit u : new Length.Unit[] { Length.INCH, Length.CENTIMETER, Length.POINT }) {
				// The text is lowercased before matching. The first unit whose abbreviation ends
				// the text wins, so the order of this list matters.
				if (s.toLowerCase().endsWith(u.getAbbreviation())) {
					unit = u;
					s = s.substring(0, s.length() - u.getAbbreviation().length()).trim();
					break;
				}
			}
			try {
				return new Length(Double.parseDouble(s), unit);
			} catch (NumberFormatException e) {
				// Offset 0, because the position of the error is not known.
				throw new java.text.ParseException(text, 0);
			}
		}
	}

	final String preferenceKey;

	/**
	 * @param value the starting value, in the default unit.
	 * @param min the smallest length for each unit.
	 * @param max the largest length for each unit.
	 * @param step the step of the arrows for each unit.
	 * @param defaultUnit the unit shown first.
	 * @param units the units offered, or null for those of the tables.
	 * @param preferenceKey where the value is remembered, or null.
	 */
	public LengthSpinner(double value, Hashtable<Length.Unit, Length> min, Hashtable<Length.Unit, Length> max,
			Hashtable<Length.Unit, Length> step, Length.Unit defaultUnit, Length.Unit[] units, String preferenceKey) {
		super();
		this.preferenceKey = preferenceKey;
		Length start = new Length(value, defaultUnit);
		if (preferenceKey != null) {
			String saved = PreferenceManager.roaming.getString(preferenceKey, null);
			if (saved != null) {
				try {
					// A formatter over the default value parses the saved text, so saved text
					// without a unit uses defaultUnit. The model constructor stores the result
					// without checking it against min and max.
					start = (Length) new LengthFormatter(new LengthModel(start, null, null, null)).stringToValue(saved);
				} catch (java.text.ParseException e) {
					// keep the given value
				}
			}
		}
		LengthModel model = new LengthModel(start, min, max, step);
		setModel(model);
		JSpinner.DefaultEditor editor = new JSpinner.DefaultEditor(this);
		JFormattedTextField field = editor.getTextField();
		field.setEditable(true);
		field.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
			@Override
			public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
				// Every formatter made here shares the one model, which supplies the unit for
				// unit-less input.
				return new LengthFormatter(model);
			}
		});
		// The field shows the start value before the first change event.
		field.setValue(model.getValue());
		field.setColumns(5);
		setEditor(editor);
		if (preferenceKey != null) {
			// Each change saves text in the same form that the constructor parses back.
			addChangeListener(e -> PreferenceManager.roaming.setString(preferenceKey,
					new LengthFormatter(model).valueToString(getValue())));
		}
	}

	JFormattedTextField getTextField() {
		// This relies on the editor being a DefaultEditor, as set in the constructor.
		return ((JSpinner.DefaultEditor) getEditor()).getTextField();
	}

	public int getColumns() {
		return getTextField().getColumns();
	}

	public void setColumns(int c) {
		getTextField().setColumns(c);
		// Revalidates so the layout picks up the new width.
		revalidate();
	}
}
