/*
 * A compact angle chooser: a round dial and a degree spinner both write into one stored angle in
 * radians through setAngle, which also syncs the other control and tells the change listeners. The
 * adjusting counter keeps the spinner's own change event, raised while setAngle updates it, from
 * feeding the rounded degree value back in.
 */
package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks an angle (in radians): by dragging a dial, and/or by typing degrees in a spinner.
 */
public class AnglePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Radians, measured clockwise from the positive x axis because screen y grows downward.
	 */
	float angle = 0;
	final boolean snap;
	final Vector<ChangeListener> listeners = new Vector<ChangeListener>();
	final JSpinner spinner = new JSpinner(new SpinnerNumberModel(0, -360, 360, 1));
	final Dial dial = new Dial();
	/**
	 * Above zero only while setAngle is writing to the spinner; without it an angle of 0.5 rad
	 * would come back as round(28.6) = 29 degrees, about 0.506 rad.
	 */
	int adjusting = 0;

	class Dial extends JComponent {
		private static final long serialVersionUID = 1L;

		Dial() {
			setPreferredSize(new Dimension(30, 30));
			MouseAdapter m = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					drag(e);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					drag(e);
				}
			};
			addMouseListener(m);
			addMouseMotionListener(m);
		}

		void drag(MouseEvent e) {
			if (!isEnabled()) return;
			// Angle from the dial's center to the mouse, from -PI to PI, so its degree value stays
			// inside the spinner's -360 to 360.
			double a = Math.atan2(e.getY() - getHeight() / 2.0, e.getX() - getWidth() / 2.0);
			// PI/12 is 15 degrees; for example 0.3 rad gives 0.3/0.2618 = 1.15, rounded to 1, so
			// 0.2618 rad.
			if (snap || e.isShiftDown()) a = Math.round(a / (Math.PI / 12)) * (Math.PI / 12);
			setAngle((float) a);
		}

		@Override
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Two pixels less than the smaller side, so the outline is not clipped.
			int d = Math.min(getWidth(), getHeight()) - 2;
			int cx = getWidth() / 2, cy = getHeight() / 2;
			g.setColor(Color.white);
			g.fillOval(cx - d / 2, cy - d / 2, d, d);
			g.setColor(isEnabled() ? Color.darkGray : Color.lightGray);
			g.drawOval(cx - d / 2, cy - d / 2, d, d);
			g.setStroke(new BasicStroke(2));
			g.drawLine(cx, cy, cx + (int) Math.round(Math.cos(angle) * d / 2), cy + (int) Math.round(Math.sin(angle) * d / 2));
			g.dispose();
		}
	}

	/**
	 * @param showSpinner whether a spinner of degrees is shown.
	 * @param showDial whether the dial is shown.
	 * @param snap whether dragging the dial snaps to steps of 15 degrees.
	 */
	public AnglePanel(boolean showSpinner, boolean showDial, boolean snap) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.snap = snap;
		setOpaque(false);
		if (showDial) add(dial);
		if (showSpinner) add(spinner);
		spinner.addChangeListener(e -> {
			if (adjusting > 0) return;
			setAngle((float) Math.toRadians(((Number) spinner.getValue()).doubleValue()));
		});
	}

	/** The angle, in radians. */
	public float getAngle() {
		return angle;
	}

	public void setAngle(float a) {
		// An unchanged angle sends no event.
		if (a == angle) return;
		angle = a;
		adjusting++;
		try {
			spinner.setValue(Integer.valueOf((int) Math.round(Math.toDegrees(a))));
		} finally {
			adjusting--;
		}
		dial.repaint();
		ChangeEvent e = new ChangeEvent(this);
		// Listeners are copied first so one may remove itself while being told.
		for (ChangeListener l : listeners.toArray(new ChangeListener[0])) {
			l.stateChanged(e);
		}
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		dial.setEnabled(b);
		spinner.setEnabled(b);
		// The dial repaints because its outline color follows the enabled state.
		dial.repaint();
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
}
