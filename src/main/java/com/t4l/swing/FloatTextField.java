package com.t4l.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;

/**
 * A text field holding a float between a minimum and a maximum. Typed text is taken (and the
 * action listeners told) on enter or when the focus leaves; the up and down arrow keys step the
 * value.
 */
public class FloatTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	float value, min, max;
	float stepSize = 1;
	boolean constrainingSteps = false;
	NumberFormat format;

	public FloatTextField(int columns, float min, float max) {
		super(columns);
		this.min = min;
		this.max = max;
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		f.setGroupingUsed(false);
		format = f;
		// Starts at the minimum.
		value = min;
		showValue();
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Listeners are told only when leaving the field changed the value.
				if (commitText()) fireActionPerformed();
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
					// Typed text is taken first, so the step starts from what is shown.
					commitText();
					setFloat(value + (e.getKeyCode() == KeyEvent.VK_UP ? stepSize : -stepSize));
					fireActionPerformed();
					e.consume();
				}
			}
		});
	}

	void showValue() {
		setText(format.format(value));
	}

	@Override
	public void postActionEvent() {
		// Enter in a JTextField goes through postActionEvent, so the text is taken before
		// listeners read getFloat.
		commitText();
		super.postActionEvent();
	}

	float constrain(float f) {
		// With step 0.5, 1.3 becomes round(2.6) * 0.5 = 1.5. Clamping comes after, so a bound that
		// is not on a step can still be the value.
		if (constrainingSteps && stepSize > 0) f = Math.round(f / stepSize) * stepSize;
		return Math.max(min, Math.min(max, f));
	}

	/** Takes the typed text as the value; returns whether the value changed. */
	boolean commitText() {
		float old = value;
		try {
			// DecimalFormat.parse reads a leading number and ignores the rest, so "12abc" gives
			// 12. Text with no leading number keeps the old value, and the field is reset to show
			// it.
			value = constrain(format.parse(getText().trim()).floatValue());
		} catch (ParseException e) {
			// the text is not a number: the old value stays
		}
		showValue();
		return old != value;
	}

	/** Takes any typed text as the value. */
	public void commit() {
		commitText();
	}

	public float getFloat() {
		return value;
	}

	public void setFloat(float f) {
		value = constrain(f);
		showValue();
	}

	public float getStepSize() {
		return stepSize;
	}

	public void setStepSize(float f) {
		stepSize = f;
	}

	public void setMinimum(float f) {
		min = f;
		// Brings the current value inside the new bounds.
		setFloat(value);
	}

	public void setMaximum(float f) {
		max = f;
		setFloat(value);
	}

	/** Whether values are rounded to whole steps. */
	public void setConstrainingSteps(boolean b) {
		constrainingSteps = b;
		setFloat(value);
	}

	public void setNumberFormat(NumberFormat nf) {
		format = nf;
		showValue();
	}

	public void setMaximumFractionDigits(int i) {
		format.setMaximumFractionDigits(i);
		showValue();
	}
}
