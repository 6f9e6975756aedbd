/*
 * Lays components along a container's edges, each at its preferred size and overlapping whatever
 * else the container draws, instead of sharing space like BorderLayout. With autoHide, a
 * Toolkit-wide mouse motion listener shows the components and restarts a one-shot timer whenever
 * the mouse moves over the container, and the timer hides them when it fires. The listener is
 * added while the container is displayable and removed when it stops being so.
 */
package com.t4l.swing;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Lays components along the edges of a container (BorderLayout constraints) over whatever the
 * container paints itself, at their preferred sizes. If autoHide, they are hidden after the mouse
 * has not moved over the container for a while, and shown again when it moves.
 */
public class FloatingBorderLayout implements LayoutManager2 {
	/**
	 * The only record of the laid-out components, and the set that setFloatingVisible shows or
	 * hides; being a HashMap, it lays them out in no set order.
	 */
	final Map<Component, Object> constraints = new HashMap<Component, Object>();
	final JComponent container;
	final Timer hideTimer;

	public FloatingBorderLayout(final JComponent container, boolean autoHide, int duration) {
		this.container = container;
		// Fires once per start or restart, after duration milliseconds without mouse motion.
		hideTimer = new Timer(duration, e -> setFloatingVisible(false));
		hideTimer.setRepeats(false);
		if (autoHide) {
			final AWTEventListener mouseListener = new AWTEventListener() {
				public void eventDispatched(AWTEvent e) {
					// The listener sees motion events from the whole application, so it ignores
					// them once the container uses another layout.
					if (!(e.getSource() instanceof Component) || container.getLayout() != FloatingBorderLayout.this) return;
					if (e.getID() != MouseEvent.MOUSE_MOVED && e.getID() != MouseEvent.MOUSE_DRAGGED) return;
					Component c = (Component) e.getSource();
					if (c == container || SwingUtilities.isDescendingFrom(c, container)) {
						setFloatingVisible(true);
						hideTimer.restart();
					}
				}
			};
			container.addHierarchyListener(he -> {
				if ((he.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0) return;
				if (container.isDisplayable()) {
					Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
				} else {
					Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
				}
			});
			// A container already displayable here sends no displayability change, so the listener
			// is added now.
			if (container.isDisplayable()) {
				Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
			}
			// Started even before any motion so the components hide after the first quiet
			// interval.
			hideTimer.start();
		}
	}

	void setFloatingVisible(boolean b) {
		for (Component c : constraints.keySet()) {
			if (c.isVisible() != b) c.setVisible(b);
		}
	}

	public void addLayoutComponent(Component comp, Object constraint) {
		// A null constraint is stored as SOUTH; any unrecognised constraint is also laid out at
		// the bottom.
		constraints.put(comp, constraint == null ? BorderLayout.SOUTH : constraint);
	}

	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, name);
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public void layoutContainer(Container parent) {
		Insets i = parent.getInsets();
		int w = parent.getWidth() - i.left - i.right;
		int h = parent.getHeight() - i.top - i.bottom;
		for (Map.Entry<Component, Object> e : constraints.entrySet()) {
			Component c = e.getKey();
			Dimension d = c.getPreferredSize();
			Object k = e.getValue();
			if (BorderLayout.NORTH.equals(k) || BorderLayout.PAGE_START.equals(k)) {
				// North spans the full inner width, with its preferred height capped at the inner
				// height.
				c.setBounds(i.left, i.top, w, Math.min(h, d.height));
			} else if (BorderLayout.WEST.equals(k) || BorderLayout.LINE_START.equals(k)) {
				c.setBounds(i.left, i.top, Math.min(w, d.width), h);
			} else if (BorderLayout.EAST.equals(k) || BorderLayout.LINE_END.equals(k)) {
				c.setBounds(i.left + w - Math.min(w, d.width), i.top, Math.min(w, d.width), h);
			} else if (BorderLayout.CENTER.equals(k)) {
				int cw = Math.min(w, d.width), ch = Math.min(h, d.height);
				// Centred at preferred size: inner width 400 and preferred width 100 give x = left
				// + 150.
				c.setBounds(i.left + (w - cw) / 2, i.top + (h - ch) / 2, cw, ch);
			} else {
				// Reached for SOUTH, PAGE_END and any other constraint.
				c.setBounds(i.left, i.top + h - Math.min(h, d.height), w, Math.min(h, d.height));
			}
		}
	}

	/**
	 * Takes the largest width and height, not their sums, because the components overlap rather
	 * than sharing space.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		int w = 0, h = 0;
		for (Component c : constraints.keySet()) {
			Dimension d = c.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		Insets i = parent.getInsets();
		return new Dimension(w + i.left + i.right, h + i.top + i.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(0, 0);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached between layouts, so there is nothing to clear.
	 */
	public void invalidateLayout(Container target) {
	}
}
