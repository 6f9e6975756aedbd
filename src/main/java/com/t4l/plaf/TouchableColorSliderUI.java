/*
 * Draws a slider whose track shows the inherited color gradient and whose round thumb is filled
 * with the color at the current value. The weights and colors are handed to the superclass, which
 * supplies getTrackPaint and getColor. thumbSize sets both the size of the thumb and the thickness
 * of the track.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.JSlider;

/**
 * A color slider for touch screens: a track painted with the gradient of its colors, and a
 * large round thumb filled with the color under it.
 */
public class TouchableColorSliderUI extends AbstractColorSliderUI {
	final int thumbSize;

	public TouchableColorSliderUI(JSlider slider, float[] weights, Color[] colors, int thumbSize) {
		super(slider, weights, colors, true);
		this.thumbSize = thumbSize;
	}

	@Override
	protected Dimension getThumbSize() {
		return new Dimension(thumbSize, thumbSize);
	}

	@Override
	public void paintTrack(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = trackRect;
		boolean horizontal = slider.getOrientation() == JSlider.HORIZONTAL;
		Point2D p1 = new Point2D.Float(r.x, r.y);
		// The gradient runs only along the slider's axis, from the start of the track to its far
		// end.
		Point2D p2 = horizontal ? new Point2D.Float(r.x + r.width, r.y) : new Point2D.Float(r.x, r.y + r.height);
		g.setPaint(getTrackPaint(p1, p2));
		// Track thickness is half the thumb size, with a minimum of 6: a 40-pixel thumb gives a
		// 20-pixel track, while a 10-pixel thumb still gets 6.
		int t = Math.max(6, thumbSize / 2);
		if (horizontal) {
			// The bar is centred across the track rectangle, and its arcs equal its thickness so
			// that both ends are fully round.
			g.fillRoundRect(r.x, r.y + r.height / 2 - t / 2, r.width, t, t, t);
		} else {
			g.fillRoundRect(r.x + r.width / 2 - t / 2, r.y, t, r.height, t, t);
		}
		g.dispose();
	}

	@Override
	public void paintThumb(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = thumbRect;
		g.setColor(getColor(slider, slider.getValue()));
		// The fill and the white ring sit one pixel inside the thumb, leaving room for the dark
		// translucent outer ring drawn at its edge.
		g.fillOval(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
		g.setColor(Color.white);
		g.drawOval(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
		g.setColor(new Color(0, 0, 0, 120));
		g.drawOval(r.x, r.y, r.width - 1, r.height - 1);
		g.dispose();
	}

	/**
	 * Drawing nothing here drops the focus outline that the basic UI would paint.
	 */
	@Override
	public void paintFocus(Graphics g) {
	}
}
