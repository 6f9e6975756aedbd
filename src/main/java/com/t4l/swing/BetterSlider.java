package com.t4l.swing;

import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider that jumps straight to where its track is clicked, instead of paging toward it.
 */
public class BetterSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	public BetterSlider(int min, int max) {
		super(min, max);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Disabled sliders, and UIs that are not BasicSliderUI, keep their usual behavior.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled() && getUI() instanceof BasicSliderUI) {
			BasicSliderUI ui = (BasicSliderUI) getUI();
			int value = getOrientation() == HORIZONTAL ? ui.valueForXPosition(e.getX()) : ui.valueForYPosition(e.getY());
			setValue(value);
		}
		// The press still reaches the UI's own handling after the value is set.
		super.processMouseEvent(e);
	}
}
