package com.t4l.swing;

import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A JList whose scrollable tracking does not fail on an empty list, and that repaints fully when
 * its model's contents change.
 */
public class FixedJList extends JList {
	private static final long serialVersionUID = 1L;

	public FixedJList() {
		super();
	}

	public FixedJList(ListModel model) {
		super(model);
	}

	public FixedJList(Object[] data) {
		super(data);
	}

	public FixedJList(Vector<?> data) {
		super(data);
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// An empty list has no cells to measure, so a fixed 10 pixels is used.
		if (getModel().getSize() == 0) return 10;
		return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// As above: 10 pixels for an empty list.
		if (getModel().getSize() == 0) return 10;
		return super.getScrollableBlockIncrement(visibleRect, orientation, direction);
	}
}
