/*
 * Spins a ring of twelve spokes: a Swing timer advances the head spoke every 80 ms, and each paint
 * fades the spokes behind it. The wheel turns only between start and stop, and removal from its
 * parent stops it.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A small spinning wheel of spokes that shows that something is busy.
 */
public class JIdler extends JComponent {
	private static final long serialVersionUID = 1L;

	static final int SPOKES = 12;

	int step = 0;
	final Timer timer = new Timer(80, e -> {
		// One full turn takes 12 ticks, about 960 ms.
		step = (step + 1) % SPOKES;
		repaint();
	});

	public JIdler() {
		setOpaque(false);
		setPreferredSize(new Dimension(20, 20));
		setMinimumSize(new Dimension(20, 20));
	}

	public void start() {
		timer.start();
	}

	public void stop() {
		timer.stop();
	}

	public boolean isRunning() {
		return timer.isRunning();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Stops the timer once the component leaves its hierarchy; start must be called again
		// after it is added back.
		timer.stop();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight());
		g.translate(getWidth() / 2.0, getHeight() / 2.0);
		// For a 20-pixel square, spokes run from radius 5 to 9 with a stroke of 2.
		float r1 = size / 4f, r2 = size / 2f - 1;
		Color c = getForeground() == null ? Color.gray : getForeground();
		for (int a = 0; a < SPOKES; a++) {
			// age counts the ticks since a spoke was the head, so alpha falls from 255 for the
			// head to 255 - 11 * 200 / 12 = 72 for the oldest.
			int age = (step - a + SPOKES) % SPOKES;
			int alpha = 255 - age * 200 / SPOKES;
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
			double angle = 2 * Math.PI * a / SPOKES;
			g.setStroke(new java.awt.BasicStroke(Math.max(1.5f, size / 10f), java.awt.BasicStroke.CAP_ROUND,
					java.awt.BasicStroke.JOIN_ROUND));
			g.drawLine((int) (Math.cos(angle) * r1), (int) (Math.sin(angle) * r1), (int) (Math.cos(angle) * r2),
					(int) (Math.sin(angle) * r2));
		}
		g.dispose();
	}
}
