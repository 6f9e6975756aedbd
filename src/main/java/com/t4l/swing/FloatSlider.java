package com.t4l.swing;

import javax.swing.JSlider;

/**
 * A slider over a float range. The underlying int slider runs from 0 to STEPS.
 */
public class FloatSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	static final int STEPS = 1000;

	float min, max;

	public FloatSlider(float min, float max) {
		super(0, STEPS, 0);
		this.min = min;
		this.max = max;
	}

	public float getFloatMinimum() {
		return min;
	}

	public float getFloatMaximum() {
		return max;
	}

	/** Changes the range, keeping the value (brought inside the new range). */
	public void setFloatRange(float newMin, float newMax) {
		// Read before the range changes, since getFloatValue depends on min and max.
		float f = getFloatValue();
		min = newMin;
		max = newMax;
		setFloatValueSafely(f);
	}

	public float getFloatValue() {
		// With min 0, max 2 and slider value 250: 0 + 2 * 250 / 1000 = 0.5.
		return min + (max - min) * getValue() / STEPS;
	}

	public void setFloatValue(float f) {
		// An empty range would divide by zero, so the slider goes to 0, which reads back as min.
		if (max == min) {
			setValue(0);
		} else {
			setValue(Math.round((f - min) / (max - min) * STEPS));
		}
	}

	/** Sets the value, first bringing it inside the slider's range. */
	public void setFloatValueSafely(float f) {
		// NaN is dropped because max and min cannot bring it into range.
		if (Float.isNaN(f)) return;
		setFloatValue(Math.max(min, Math.min(max, f)));
	}
}
