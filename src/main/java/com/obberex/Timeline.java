package com.obberex;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A horizontal scale of ticks with a knob marking the current index, which the user
 * can drag. An optional label shows the index as a time.
 */
public class Timeline extends JSlider {
	private static final long serialVersionUID = 1L;

	/** The index moves in steps of this many ticks. */
	final int step;
	/** How many ticks are in a second, to show the index as a time. */
	final int ticksPerSecond;
	boolean selectable = true;
	JLabel timeIndicator;

	/**
	 * @param step the index moves in steps of this many ticks.
	 * @param totalTicks the number of ticks.
	 * @param minorSpacing ticks between small marks.
	 * @param majorSpacing ticks between large marks.
	 * @param ticksPerSecond ticks in a second, for the time shown.
	 */
	public Timeline(int step, int totalTicks, int minorSpacing, int majorSpacing, int ticksPerSecond) {
		super(0, totalTicks, 0);
		// At least 1, because setIndex divides by step.
		this.step = Math.max(1, step);
		// At least 1, because the time label divides by it.
		this.ticksPerSecond = Math.max(1, ticksPerSecond);
		setMinorTickSpacing(minorSpacing);
		setMajorTickSpacing(majorSpacing);
		setPaintTicks(true);
		// Keeps the label in step with every value change, including changes made while dragging.
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateTimeIndicator();
			}
		});
	}

	public int getIndex() {
		return getValue();
	}

	public void setIndex(int index) {
		// Rounds to a multiple of step, and integer division truncates toward zero. With step 5,
		// index 12 becomes 10 and index -3 becomes 0.
		setValue(index / step * step);
	}

	/** Whether the user is dragging the knob. */
	public boolean isValueAdjusting() {
		return getValueIsAdjusting();
	}

	public int getTotalTicks() {
		return getMaximum();
	}

	public boolean isSelectable() {
		return selectable;
	}

	/** Whether a range of ticks may be selected, besides moving the knob. */
	public void setSelectable(boolean b) {
		selectable = b;
	}

	public void setTimeIndicator(JLabel label) {
		timeIndicator = label;
		// Shows the current index at once, rather than only after the next change.
		updateTimeIndicator();
	}

	protected void updateTimeIndicator() {
		if (timeIndicator == null)
			return;
		int seconds = getIndex() / ticksPerSecond;
		// Shows minutes:seconds with two-digit seconds. At 30 ticks per second, index 3725 is 124
		// s, shown as "2:04".
		timeIndicator.setText(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60);
	}
}
