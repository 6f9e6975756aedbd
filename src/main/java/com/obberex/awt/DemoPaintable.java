/*
 * Paints a page of a fixed size: it fills it white, outlines it in gray and centers the optional
 * text in light gray. All drawing goes to a copy of the given graphics, so the caller's color,
 * stroke, font and hints stay as they were.
 */
package com.obberex.awt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** A stand-in page for print previews: a white page with a border and a label (such as the page number) in the middle. */
public class DemoPaintable implements Paintable {
	protected final int width, height;

	protected final String text;

	public DemoPaintable(int width, int height, String text) {
		this.width = width;
		this.height = height;
		this.text = text;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void paint(Graphics2D g) {
		// The copy takes the hints, colors, stroke and font set below, and it is disposed at the
		// end.
		g = (Graphics2D) g.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.gray);
		// The stroke is a hundredth of the shorter side, but at least 1: a 300x200 page gets a
		// stroke of 2.
		float line = Math.max(1, Math.min(width, height) / 100f);
		g.setStroke(new BasicStroke(line));
		// One is taken from width and height so that the outline stays within the page.
		g.drawRect(0, 0, width - 1, height - 1);
		if (text != null && text.length() > 0) {
			// The font size is a third of the shorter side, but at least 8: a 300x200 page gets 66
			// points.
			g.setFont(new Font("Dialog", Font.BOLD, Math.max(8, Math.min(width, height) / 3)));
			FontMetrics m = g.getFontMetrics();
			g.setColor(Color.lightGray);
			// x centers the text's width; y puts the top of the line at half the height that is
			// left over, then adds the ascent to reach the baseline.
			g.drawString(text, (width - m.stringWidth(text)) / 2, (height - m.getHeight()) / 2 + m.getAscent());
		}
		g.dispose();
	}

	public String toString() {
		return "DemoPaintable[" + text + "]";
	}
}
