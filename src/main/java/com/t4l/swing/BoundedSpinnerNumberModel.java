package com.t4l.swing;

import javax.swing.SpinnerNumberModel;

/**
 * A spinner number model that brings values outside its range to the nearest limit instead of
 * refusing them, and whose arrows stop at the limits.
 */
public class BoundedSpinnerNumberModel extends SpinnerNumberModel {
	private static final long serialVersionUID = 1L;

	public BoundedSpinnerNumberModel(double value, double minimum, double maximum, double stepSize) {
		// The initial value is clamped as well, because SpinnerNumberModel refuses a value outside
		// its range.
		super(Math.max(minimum, Math.min(maximum, value)), minimum, maximum, stepSize);
	}

	double clamp(double d) {
		double min = ((Number) getMinimum()).doubleValue();
		double max = ((Number) getMaximum()).doubleValue();
		return Math.max(min, Math.min(max, d));
	}

	@Override
	public void setValue(Object value) {
		// Values that are not Numbers pass through unchanged.
		if (value instanceof Number) value = Double.valueOf(clamp(((Number) value).doubleValue()));
		super.setValue(value);
	}

	@Override
	public Object getNextValue() {
		double d = getNumber().doubleValue() + getStepSize().doubleValue();
		// At the maximum this returns the maximum itself, not null.
		return Double.valueOf(clamp(d));
	}

	@Override
	public Object getPreviousValue() {
		double d = getNumber().doubleValue() - getStepSize().doubleValue();
		return Double.valueOf(clamp(d));
	}
}
