/*
 * Gives a slider a thin gray track, a large rounded thumb and an optional caption above the thumb,
 * taken from a client property. The thumb size is given as for a horizontal slider and swapped for
 * vertical ones. paint lets the superclass draw the track and thumb first and then writes the
 * caption over them.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider with a large thumb that is easy to drag on a touch screen. The client property
 * "TouchableSliderUI.displayedText" is shown above the thumb.
 */
public class TouchableSliderUI extends BasicSliderUI {
	public static final String DISPLAYED_TEXT_KEY = "TouchableSliderUI.displayedText";

	final int thumbWidth, thumbHeight;

	public TouchableSliderUI(JSlider slider, int thumbWidth, int thumbHeight) {
		super(slider);
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}

	@Override
	protected Dimension getThumbSize() {
		// Until a slider is set, the horizontal size is used. For a vertical slider, width and
		// height are swapped.
		if (slider != null && slider.getOrientation() == JSlider.VERTICAL) return new Dimension(thumbHeight, thumbWidth);
		return new Dimension(thumbWidth, thumbHeight);
	}

	@Override
	public Dimension getPreferredHorizontalSize() {
		Dimension d = super.getPreferredHorizontalSize();
		// Keeps the preferred height at least 16 pixels above the thumb height; for example, a
		// 30-pixel thumb gives at least 46.
		d.height = Math.max(d.height, thumbHeight + 16);
		return d;
	}

	@Override
	public void paintTrack(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = trackRect;
		g.setColor(new Color(0xb0b0b0));
		if (slider.getOrientation() == JSlider.HORIZONTAL) {
			// A 6-pixel bar centred in the track rectangle, with fully rounded ends.
			g.fillRoundRect(r.x, r.y + r.height / 2 - 3, r.width, 6, 6, 6);
		} else {
			g.fillRoundRect(r.x + r.width / 2 - 3, r.y, 6, r.height, 6, 6);
		}
		g.dispose();
	}

	@Override
	public void paintThumb(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = thumbRect;
		g.setColor(slider.isEnabled() ? new Color(0xf4f4f4) : new Color(0xe0e0e0));
		g.fillRoundRect(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
		g.setColor(new Color(0x707070));
		g.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
		g.dispose();
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		Object text = slider.getClientProperty(DISPLAYED_TEXT_KEY);
		if (text != null) {
			FontMetrics fm = g.getFontMetrics(slider.getFont());
			String s = text.toString();
			// Centres the caption on the thumb and then clamps it inside the slider; with a
			// 200-wide slider and 60-wide text, x stays between 0 and 140.
			int x = thumbRect.x + thumbRect.width / 2 - fm.stringWidth(s) / 2;
			x = Math.max(0, Math.min(slider.getWidth() - fm.stringWidth(s), x));
			// The baseline sits 2 pixels above the thumb but never higher than the font ascent, so
			// the text stays inside the top edge.
			int y = Math.max(fm.getAscent(), thumbRect.y - 2);
			g.setColor(slider.getForeground());
			g.setFont(slider.getFont());
			g.drawString(s, x, y);
		}
	}

	@Override
	public void paintFocus(Graphics g) {
	}
}
