/*
 * Shows progress in an 18x18 square. In indeterminate mode it draws twelve spokes whose opacity
 * fades behind the one lit by the animation index. In determinate mode it draws a circle with a
 * pie slice that grows clockwise from 12 o'clock.
 */
package com.obberex.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Paints an indeterminate progress bar as a small spinning wheel of spokes, and a determinate
 * one as a pie that fills up.
 */
public class SpinningProgressBarUI extends BasicProgressBarUI {
	/**
	 * The number of spokes, and also the number of animation steps in one turn.
	 */
	static final int SPOKES = 12;

	/** Creates an indeterminate progress bar with this UI. */
	public static JProgressBar create() {
		JProgressBar bar = new JProgressBar();
		bar.setUI(new SpinningProgressBarUI());
		bar.setIndeterminate(true);
		return bar;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(18, 18);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		// Minimum and maximum equal the preferred size, so layouts never stretch or squeeze the
		// wheel.
		return getPreferredSize(c);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	protected Color getSpokeColor() {
		return progressBar.getForeground() == null ? Color.gray : progressBar.getForeground();
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(c.getWidth(), c.getHeight());
		// Moves the origin to the center, so spokes and the pie are drawn around (0, 0).
		g.translate(c.getWidth() / 2.0, c.getHeight() / 2.0);
		Color color = getSpokeColor();
		if (progressBar.isIndeterminate()) {
			// The animation index, advanced by the basic UI's timer, picks the fully opaque spoke.
			int step = getAnimationIndex() % SPOKES;
			// Spokes run from a quarter of the size to just under half of it: at 18 pixels, from
			// 4.5 to 8.
			float r1 = size / 4f, r2 = size / 2f - 1;
			// The stroke is a ninth of the size but never under 1.5: 2.0 at 18 pixels.
			g.setStroke(new BasicStroke(Math.max(1.5f, size / 9f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int a = 0; a < SPOKES; a++) {
				// Age counts how many steps a spoke is behind the lit one. With step 3: spoke 3
				// has age 0 and alpha 255, and spoke 4 has age 11 and alpha 255 - 2200/12 = 72.
				int age = (step - a + SPOKES) % SPOKES;
				int alpha = 255 - age * 200 / SPOKES;
				g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
				// Subtracting a quarter turn puts spoke 0 at 12 o'clock.
				double angle = 2 * Math.PI * a / SPOKES - Math.PI / 2;
				g.drawLine((int) Math.round(Math.cos(angle) * r1), (int) Math.round(Math.sin(angle) * r1),
						(int) Math.round(Math.cos(angle) * r2), (int) Math.round(Math.sin(angle) * r2));
			}
		} else {
			int d = size - 2;
			g.setColor(color);
			g.drawOval(-d / 2, -d / 2, d, d);
			// A negative extent from 90 degrees runs clockwise: at 25% complete, 90 degrees fill
			// the top-right quarter.
			int degrees = (int) Math.round(360 * progressBar.getPercentComplete());
			g.fillArc(-d / 2, -d / 2, d, d, 90, -degrees);
		}
		g.dispose();
	}
}
