package com.t4l.ib;

import com.t4l.swing.PaintWell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Paint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A paint well that holds any paint and can be the selected one of a row of wells: pressing it
 * selects it and clears the other wells of its container. The selected well
 * takes the current paint as it changes, and keeps its button pressed.
 */
public class SelectablePaintWell extends PaintWell {
	/**
	 * The press selects the well on mousePressed, and only while its button is enabled.
	 */
	private static final long serialVersionUID = 1L;

	private Paint paint;
	private boolean selected = false;

	public SelectablePaintWell(Color c, boolean clickable, int iconWidth, int iconHeight) {
		super(c, clickable, iconWidth, iconHeight);
		paint = c;
		getButton().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (getButton().isEnabled())
					doClick();
			}
		});
	}

	public boolean isSelected() {
		return selected;
	}

	/** Selects this well and clears the wells beside it, or clears this one. */
	public void setSelected(boolean b) {
		if (b) {
			Container parent = getParent();
			if (parent != null) {
				for (Component c : parent.getComponents()) {
					// Skips this well. setSelected(false) never runs this loop, so clearing the
					// other wells cannot recurse.
					if (c instanceof SelectablePaintWell && c != this)
						((SelectablePaintWell) c).setSelected(false);
				}
			}
		}
		selected = b;
		getButton().setSelected(b);
		repaint();
	}

	/** Selects this well and tells its listeners, as a press on it does. */
	public void doClick() {
		setSelected(true);
		fireActionEvent();
	}

	/** Only the selected well takes a new current paint. */
	public boolean canSetPaint() {
		return selected;
	}

	public Paint getPaint() {
		// Falls back to the well's color when the paint held is null.
		return paint != null ? paint : getColor();
	}

	/** Holds the paint; a color also shows in the well, without telling the listeners. */
	public void setPaint(Paint p) {
		paint = p;
		if (p instanceof Color)
			super.setColor((Color) p, false);
		repaint();
	}

	@Override
	public void setColor(Color c, boolean fireEvents) {
		// A null color leaves the held paint as it was.
		if (c != null)
			paint = c;
		super.setColor(c, fireEvents);
	}

	/** The selected well keeps its button pressed when its palette closes. */
	@Override
	protected boolean deselectButton() {
		return !selected;
	}
}
