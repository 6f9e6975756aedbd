/*
 * Replaces BasicSliderUI's track and thumb painting. The track is a four-pixel band centred across
 * trackRect. The thumb is a five-sided shape that points down in horizontal sliders and right in
 * vertical ones, and getThumbSize sets its size so that BasicSliderUI fits thumbRect to it.
 */
package com.t4l.plaf.windows;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/** A slider in the style of recent Windows: a thin sunken track and a pointed blue thumb. */
public class VistaSliderUI extends BasicSliderUI {
	public VistaSliderUI(JSlider slider) {
		super(slider);
	}

	@Override
	protected Dimension getThumbSize() {
		return slider.getOrientation() == JSlider.HORIZONTAL ? new Dimension(11, 19) : new Dimension(19, 11);
	}

	@Override
	public void paintTrack(Graphics g) {
		Rectangle r = trackRect;
		if (slider.getOrientation() == JSlider.HORIZONTAL) {
			// Centres the band; for a track 20 pixels high at y 0, y is 8 and the band covers rows
			// 8 to 11.
			int y = r.y + r.height / 2 - 2;
			g.setColor(new Color(0xd6d6d6));
			g.fillRect(r.x, y, r.width, 4);
			g.setColor(new Color(0x9a9a9a));
			g.drawRect(r.x, y, r.width - 1, 3);
		} else {
			int x = r.x + r.width / 2 - 2;
			g.setColor(new Color(0xd6d6d6));
			g.fillRect(x, r.y, 4, r.height);
			g.setColor(new Color(0x9a9a9a));
			g.drawRect(x, r.y, 3, r.height - 1);
		}
	}

	@Override
	public void paintThumb(Graphics g0) {
		// Works on a copy so the antialiasing hint and colours do not stay on the caller's
		// Graphics; the copy is disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = thumbRect;
		Polygon p;
		if (slider.getOrientation() == JSlider.HORIZONTAL) {
			// tip is a third of the height: for the 11-by-19 thumb it is 6, so the sides run
			// straight down 13 pixels and then slope to the point at the bottom centre.
			int tip = r.height / 3;
			p = new Polygon(new int[] { r.x, r.x + r.width - 1, r.x + r.width - 1, r.x + r.width / 2, r.x },
					new int[] { r.y, r.y, r.y + r.height - tip, r.y + r.height - 1, r.y + r.height - tip }, 5);
		} else {
			int tip = r.width / 3;
			p = new Polygon(new int[] { r.x, r.x + r.width - tip, r.x + r.width - 1, r.x + r.width - tip, r.x },
					new int[] { r.y, r.y, r.y + r.height / 2, r.y + r.height - 1, r.y + r.height - 1 }, 5);
		}
		g.setColor(slider.isEnabled() ? new Color(0xdcecfc) : new Color(0xeeeeee));
		g.fill(p);
		g.setColor(slider.isEnabled() ? new Color(0x3c7fb1) : new Color(0xaaaaaa));
		g.draw(p);
		g.dispose();
	}
}
