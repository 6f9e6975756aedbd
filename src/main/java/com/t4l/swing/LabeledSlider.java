/*
 * Pairs a FloatSlider with a label to its right that shows the value. The label is refreshed by
 * its own change listener and after each setter. With fractions off, the label and getFloatValue
 * both round to a whole number, so callers read what the label shows. With fractions on, the label
 * shows one or two decimals.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * A FloatSlider with a label showing its value, between a prefix and a suffix (such as "pt").
 */
public class LabeledSlider extends JPanel {
	private static final long serialVersionUID = 1L;

	final FloatSlider slider;
	final JLabel label = new JLabel();
	String prefix = "", suffix = "";
	final boolean fractions;
	final DecimalFormat format;

	/** @param fractions whether the value is shown with decimals. */
	public LabeledSlider(float min, float max, boolean fractions) {
		super(new BorderLayout(4, 0));
		setOpaque(false);
		this.fractions = fractions;
		// "0.0#" shows at least one and at most two decimals, so 3 shows as 3.0 and 3.456 as 3.46;
		// "0" shows none.
		format = new DecimalFormat(fractions ? "0.0#" : "0");
		slider = new FloatSlider(min, max);
		slider.setOpaque(false);
		slider.addChangeListener(e -> updateLabel());
		add(slider, BorderLayout.CENTER);
		add(label, BorderLayout.EAST);
		updateLabel();
	}

	void updateLabel() {
		float f = slider.getFloatValue();
		// With fractions off, 12.6 shows as "13", or "13pt" with the suffix "pt".
		label.setText(prefix + format.format(fractions ? f : Math.round(f)) + suffix);
	}

	public float getFloatValue() {
		return fractions ? slider.getFloatValue() : Math.round(slider.getFloatValue());
	}

	public void setFloatValue(float f) {
		slider.setFloatValueSafely(f);
		updateLabel();
	}

	public void setFloatMinimum(float f) {
		slider.setFloatRange(f, slider.getFloatMaximum());
		updateLabel();
	}

	public void setFloatMaximum(float f) {
		slider.setFloatRange(slider.getFloatMinimum(), f);
		updateLabel();
	}

	public void setPrefix(String s) {
		prefix = s == null ? "" : s;
		updateLabel();
	}

	public void setSuffix(String s) {
		suffix = s == null ? "" : s;
		updateLabel();
	}

	@Override
	public void setToolTipText(String s) {
		super.setToolTipText(s);
		// slider may still be null if this runs before the constructor has assigned it.
		if (slider != null) slider.setToolTipText(s);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Enabling or disabling reaches the slider and the label too, so both look alike.
		slider.setEnabled(b);
		label.setEnabled(b);
	}

	public void addChangeListener(ChangeListener l) {
		// Listeners are added to the slider, so their events carry the slider as the source.
		slider.addChangeListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		slider.removeChangeListener(l);
	}
}
