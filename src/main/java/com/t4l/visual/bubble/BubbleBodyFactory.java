package com.t4l.visual.bubble;

import com.t4l.visual.VisualBubble;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Plots the body of a speech bubble around the area its contents take up. The body kinds are the
 * VisualBubble.BODY_ constants.
 */
public class BubbleBodyFactory {

	/** The space kept between the contents and the inside of the border. */
	static final double PADDING = 4;

	/**
	 * Returns the shapes that make up a body of the given kind around the content bounds; a wider
	 * stroke gets more room, so the stroke does not overlap the contents.
	 */
	public static Shape[] plotBody(int bodyType, Rectangle2D contentBounds, Stroke stroke) {
		double pad = PADDING;
		// For example, a BasicStroke of width 6 gives a pad of 4 + 3 = 7. Other strokes get only
		// the padding.
		if (stroke instanceof BasicStroke) pad += ((BasicStroke) stroke).getLineWidth() / 2.0;
		double x = contentBounds.getX() - pad;
		double y = contentBounds.getY() - pad;
		double w = contentBounds.getWidth() + 2 * pad;
		double h = contentBounds.getHeight() + 2 * pad;
		double cx = x + w / 2;
		double cy = y + h / 2;
		// An ellipse through the corners of a w by h rectangle has axes of w and h times sqrt(2).
		double rx = w / 2 * Math.sqrt(2);
		double ry = h / 2 * Math.sqrt(2);

		switch (bodyType) {
		case VisualBubble.BODY_BUBBLE:
			return new Shape[] { cloud(cx, cy, rx, ry) };
		case VisualBubble.BODY_SPIKE:
			return new Shape[] { spikes(cx, cy, rx, ry) };
		case VisualBubble.BODY_RECTANGLE:
			// The corner arc is a quarter of the shorter side.
			double arc = Math.min(w, h) / 4;
			return new Shape[] { new RoundRectangle2D.Double(x, y, w, h, arc, arc) };
		case VisualBubble.BODY_BANNER0:
			return new Shape[] { banner(x, y, w, h) };
		case VisualBubble.BODY_BANNER1:
			return new Shape[] { wavyBanner(x, y, w, h) };
		case VisualBubble.BODY_ORNATE0:
			return new Shape[] { scallopedRectangle(x, y, w, h) };
		case VisualBubble.BODY_ORNATE1:
			return new Shape[] { bracketedRectangle(x, y, w, h) };
		case VisualBubble.BODY_ELLIPSE:
		default:
			// Unknown body kinds also fall back to the ellipse.
			return new Shape[] { new Ellipse2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry) };
		}
	}

	/** An ellipse ringed by overlapping circles, as a thought bubble. */
	private static Shape cloud(double cx, double cy, double rx, double ry) {
		Area area = new Area(new Ellipse2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry));
		// There are at least 8 circles, about one per 12 units of rx + ry. For example, rx + ry =
		// 240 gives 20 circles.
		int n = Math.max(8, (int) ((rx + ry) / 12));
		// The spacing along the ellipse is about PI * (rx + ry) / n. A radius of spacing / 1.6 is
		// more than half the spacing, so neighbouring circles overlap.
		double r = Math.PI * (rx + ry) / n / 1.6;
		for (int i = 0; i < n; i++) {
			double t = 2 * Math.PI * i / n;
			double px = cx + Math.cos(t) * rx;
			double py = cy + Math.sin(t) * ry;
			area.add(new Area(new Ellipse2D.Double(px - r, py - r, 2 * r, 2 * r)));
		}
		return area;
	}

	/** A star whose inner points lie on the ellipse, as a shout. */
	private static Shape spikes(double cx, double cy, double rx, double ry) {
		// The path has 2n points. Even points stick out by spike and odd points lie on the
		// ellipse, so n = 10 gives 10 spikes. A spike is never shorter than 6.
		int n = Math.max(10, (int) ((rx + ry) / 10));
		double spike = Math.min(rx, ry) * 0.35 + 6;
		GeneralPath p = new GeneralPath();
		for (int i = 0; i < 2 * n; i++) {
			double t = Math.PI * i / n;
			double kx = (i % 2 == 0) ? rx + spike : rx;
			double ky = (i % 2 == 0) ? ry + spike : ry;
			float px = (float) (cx + Math.cos(t) * kx);
			float py = (float) (cy + Math.sin(t) * ky);
			if (i == 0) p.moveTo(px, py);
			else p.lineTo(px, py);
		}
		p.closePath();
		return p;
	}

	/** A ribbon whose two ends have notches cut into them. */
	private static Shape banner(double x, double y, double w, double h) {
		double notch = h / 3;
		GeneralPath p = new GeneralPath();
		// The corners reach notch past each end, while the middle points come back to the edge,
		// cutting the V of the notch.
		p.moveTo((float) (x - notch), (float) y);
		p.lineTo((float) (x + w + notch), (float) y);
		p.lineTo((float) (x + w), (float) (y + h / 2));
		p.lineTo((float) (x + w + notch), (float) (y + h));
		p.lineTo((float) (x - notch), (float) (y + h));
		p.lineTo((float) x, (float) (y + h / 2));
		p.closePath();
		return p;
	}

	/** A ribbon whose top and bottom edges wave. */
	private static Shape wavyBanner(double x, double y, double w, double h) {
		double wave = h / 5;
		GeneralPath p = new GeneralPath();
		p.moveTo((float) x, (float) (y - wave));
		p.curveTo((float) (x + w / 3), (float) (y - 3 * wave), (float) (x + 2 * w / 3), (float) (y + wave),
				(float) (x + w), (float) (y - wave));
		p.lineTo((float) (x + w), (float) (y + h + wave));
		p.curveTo((float) (x + 2 * w / 3), (float) (y + h + 3 * wave), (float) (x + w / 3), (float) (y + h - wave),
				(float) x, (float) (y + h + wave));
		p.closePath();
		return p;
	}

	/** A rectangle with rounded notches taken out of its corners. */
	private static Shape scallopedRectangle(double x, double y, double w, double h) {
		double r = Math.min(w, h) / 5;
		// The corner circles are centred on the corners of this enlarged rectangle, so each one
		// cuts out a quarter circle of radius r.
		Area area = new Area(new Rectangle2D.Double(x - r / 2, y - r / 2, w + r, h + r));
		double[][] corners = { { x - r / 2, y - r / 2 }, { x + w + r / 2, y - r / 2 },
				{ x - r / 2, y + h + r / 2 }, { x + w + r / 2, y + h + r / 2 } };
		for (int i = 0; i < corners.length; i++) {
			area.subtract(new Area(new Ellipse2D.Double(corners[i][0] - r, corners[i][1] - r, 2 * r, 2 * r)));
		}
		return area;
	}

	/** A rectangle with rounded bulges at the middle of its left and right sides. */
	private static Shape bracketedRectangle(double x, double y, double w, double h) {
		// Each bulge has a diameter of half the height and is centred on the middle of a side.
		double r = h / 2;
		double arc = Math.min(w, h) / 3;
		Area area = new Area(new RoundRectangle2D.Double(x, y, w, h, arc, arc));
		area.add(new Area(new Ellipse2D.Double(x - r / 2, y + h / 2 - r / 2, r, r)));
		area.add(new Area(new Ellipse2D.Double(x + w - r / 2, y + h / 2 - r / 2, r, r)));
		return area;
	}
}
