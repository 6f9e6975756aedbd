package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JSlider;

/**
 * A slider over a range of float values, whose tooltip is a key of the string table.
 */
public class LocalizedFloatSlider extends JSlider implements Localizable {
	private static final long serialVersionUID = 1L;

	/** The number of steps the range is divided into. */
	private static final int STEPS = 1000;

	float min, max;
	String tooltipKey;

	public LocalizedFloatSlider(float min, float max, String tooltipKey) {
		super(0, STEPS, 0);
		this.min = min;
		this.max = max;
		this.tooltipKey = tooltipKey;
		updateLocale(Strings.GetLocale());
	}

	public float getFloatValue() {
		// Maps the steps 0..1000 linearly; for example, min 0, max 2 and value 250 give 0.5.
		return min + (max - min) * getValue() / STEPS;
	}

	public void setFloatValue(float f) {
		// An empty range would divide by zero, so the slider is pinned at 0.
		if (max == min) {
			setValue(0);
			return;
		}
		// For example, 1.0 in 0..2 gives 500. Values outside min..max are clamped by the slider's
		// model.
		setValue(Math.round((f - min) / (max - min) * STEPS));
	}

	public void updateLocale(Locale l) {
		if (tooltipKey != null)
			setToolTipText(Strings.Get(tooltipKey));
	}
}
