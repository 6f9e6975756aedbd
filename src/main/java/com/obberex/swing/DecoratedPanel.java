/*
 * Paints a non-opaque panel as a rounded rectangle, leaving the area outside its corners
 * unpainted. paintComponent fills the shape with the background color and clips to it. It then
 * strokes copies of the outline, shifted against the shadow direction in fading black and along it
 * in fading white. Only edges pushed inward survive the clip, so with the default downward angle
 * the dark lines run inside the bottom edge and the light ones inside the top. Last, the clip is
 * removed and the outline is drawn with borderPaint. Each setter stores its value and repaints.
 */
package com.obberex.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * A panel with rounded corners, a border, and a soft shadow along one side with a highlight along
 * the opposite side (both drawn as a few strokes fading inward).
 */
public class DecoratedPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	float shadowAngle = (float) (Math.PI / 2);
	float shadowMaxBlend = 0.1f;
	float highlightMaxBlend = 0.1f;
	int shadowStrokeCount = 2;
	int highlightStrokeCount = 2;
	int cornerSize = 8;
	Paint borderPaint = new Color(0, 0, 0, 60);

	public DecoratedPanel() {
		this(new java.awt.FlowLayout());
	}

	public DecoratedPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	/** Mixes two colors: 0 gives c1, 1 gives c2. */
	public static Color blendColors(Color c1, Color c2, float f) {
		float g = 1 - f;
		return new Color(Math.round(c1.getRed() * g + c2.getRed() * f), Math.round(c1.getGreen() * g + c2.getGreen() * f),
				Math.round(c1.getBlue() * g + c2.getBlue() * f), Math.round(c1.getAlpha() * g + c2.getAlpha() * f));
	}

	/** The direction the shadow falls in, in radians (pi/2 is downward). */
	public void setShadowAngle(float f) {
		shadowAngle = f;
		repaint();
	}

	public void setShadowMaxBlend(float f) {
		shadowMaxBlend = f;
		repaint();
	}

	public void setHighlightMaxBlend(float f) {
		highlightMaxBlend = f;
		repaint();
	}

	public void setShadowStrokeCount(int i) {
		shadowStrokeCount = i;
		repaint();
	}

	public void setHighlightStrokeCount(int i) {
		highlightStrokeCount = i;
		repaint();
	}

	public void setCornerSize(int i) {
		cornerSize = i;
		repaint();
	}

	public void setBorderPaint(Paint p) {
		borderPaint = p;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		// Works on a copy, disposed at the end, so the hint, clip, stroke and paint don't leak to
		// the caller's Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// One less than the size, so the 1-pixel outline on the right and bottom stays inside the
		// component's bounds.
		int w = getWidth() - 1, h = getHeight() - 1;
		RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, w, h, cornerSize, cornerSize);
		g.setColor(getBackground());
		g.fill(shape);
		g.clip(shape);
		// Unit vector of the shadow direction; for pi/2 it is about (0, 1).
		double dx = Math.cos(shadowAngle), dy = Math.sin(shadowAngle);
		g.setStroke(new BasicStroke(1));
		for (int a = 0; a < shadowStrokeCount; a++) {
			// Alpha falls off linearly with distance from the edge; with the default max 0.1 and 2
			// strokes, the values are 0.1 then 0.05.
			float alpha = shadowMaxBlend * (shadowStrokeCount - a) / shadowStrokeCount;
			g.setColor(new Color(0, 0, 0, Math.min(1, alpha)));
			// Stroke a+1 pixels from the edge. The reverse translate below undoes it, so the
			// offsets don't add up from one stroke to the next.
			g.translate(-dx * (a + 1), -dy * (a + 1));
			g.draw(shape);
			g.translate(dx * (a + 1), dy * (a + 1));
		}
		for (int a = 0; a < highlightStrokeCount; a++) {
			float alpha = highlightMaxBlend * (highlightStrokeCount - a) / highlightStrokeCount;
			// The integer literals promote to the all-float Color constructor, so this is white
			// with the given alpha; Math.min keeps alpha within that constructor's 0 to 1 range.
			g.setColor(new Color(1, 1, 1, Math.min(1, alpha)));
			g.translate(dx * (a + 1), dy * (a + 1));
			g.draw(shape);
			g.translate(-dx * (a + 1), -dy * (a + 1));
		}
		// The clip is cleared so the border stroke, which straddles the shape's edge, is drawn in
		// full.
		g.setClip(null);
		g.setPaint(borderPaint);
		g.draw(shape);
		g.dispose();
	}
}
