/*
 * Shows whether a JobManager has work. It listens for the manager's change events and moves each
 * one onto the Swing event thread. There, update starts or stops a 100 ms timer. Each tick
 * advances a step from 0 to 11 and repaints twelve spokes, which fade behind the brightest one.
 * Nothing is drawn while the timer is stopped.
 */
package com.t4l.job.swing;

import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small indicator that turns while its JobManager has work, and is still when it is idle.
 */
public class JobManagerIdler extends JComponent {
	private static final long serialVersionUID = 1L;

	final JobManager manager;

	int step = 0;

	final Timer timer = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// One full turn takes 12 ticks, or 1.2 seconds.
			step = (step + 1) % 12;
			repaint();
		}
	});

	public JobManagerIdler(JobManager manager) {
		this.manager = manager;
		setPreferredSize(new Dimension(16, 16));
		setOpaque(false);
		manager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Events can arrive on the manager's worker thread, so the timer and repaint are
				// only touched on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						update();
					}
				});
			}
		});
		update();
	}

	void update() {
		// A disabled manager with queued jobs counts as idle, because none of them will start.
		if (manager.isBusy() && manager.isEnabled()) {
			if (!timer.isRunning())
				timer.start();
		} else {
			timer.stop();
		}
		repaint();
	}

	protected void paintComponent(Graphics g0) {
		if (!timer.isRunning())
			return;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight());
		g.translate(getWidth() / 2.0, getHeight() / 2.0);
		for (int i = 0; i < 12; i++) {
			// The spoke at the current step is faintest, and the alpha rises around the circle.
			// With step 0, i = 0 gives 40 and i = 11 gives 40 + 2365 / 12 = 237.
			int alpha = 40 + 215 * ((i - step + 12) % 12) / 12;
			g.setColor(new Color(0, 0, 0, alpha));
			// Rotating 30 degrees before each of the 12 spokes covers the whole circle.
			g.rotate(Math.PI / 6);
			g.fillRect(size / 5, -1, size / 4, 2);
		}
		g.dispose();
	}
}
