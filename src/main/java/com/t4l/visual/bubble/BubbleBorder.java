package com.t4l.visual.bubble;

import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The outline of a speech bubble: a body around the area of the bubble's contents, joined to a
 * tail that points at the tail point. The body and tail kinds are the VisualBubble.BODY_ and
 * TAIL_ constants. Nothing is drawn until an area is set and updateBorder is called.
 */
public class BubbleBorder extends VisualShape {

	private static final long serialVersionUID = 1L;

	/**
	 * A new border has an ellipse body and a curved tail.
	 */
	int bodyType = VisualBubble.BODY_ELLIPSE;
	int tailType = VisualBubble.TAIL_CURVED;
	Rectangle2D area;
	Point2D tailPoint;
	Rectangle2D bodyBounds;

	/**
	 * @param area the area the contents take up, or null if it is not known yet.
	 */
	public BubbleBorder(Rectangle2D area) {
		super();
		// With a null area, updateBorder returns at once and nothing is drawn.
		setArea(area);
		updateBorder();
	}

	public int getBodyType() {
		return bodyType;
	}

	/**
	 * The setters do not rebuild the outline. Call updateBorder after changing kinds, area or tail
	 * point.
	 */
	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

	public int getTailType() {
		return tailType;
	}

	public void setTailType(int tailType) {
		this.tailType = tailType;
	}

	public Rectangle2D getArea() {
		// Copies are handed out and stored, so a caller's rectangle never changes this border.
		return area == null ? null : (Rectangle2D) area.clone();
	}

	public void setArea(Rectangle2D area) {
		this.area = area == null ? null : (Rectangle2D) area.clone();
	}

	public Point2D getTailPoint() {
		return tailPoint == null ? null : (Point2D) tailPoint.clone();
	}

	public void setTailPoint(Point2D p) {
		tailPoint = p == null ? null : (Point2D) p.clone();
	}

	/**
	 * The bounds of the body alone, without the tail; before the first update, the area or null.
	 */
	public Rectangle2D getBodyBounds() {
		if (bodyBounds != null) return (Rectangle2D) bodyBounds.clone();
		return getArea();
	}

	/**
	 * Rebuilds the outline from the body kind, the area, the tail kind and the tail point.
	 */
	public void updateBorder() {
		if (area == null) return;
		// The current stroke width sets the padding, so a new stroke needs another updateBorder.
		Shape[] body = BubbleBodyFactory.plotBody(bodyType, area, getStroke());
		Area outline = new Area();
		Rectangle2D bounds = null;
		for (int i = 0; i < body.length; i++) {
			outline.add(new Area(body[i]));
			Rectangle2D r = body[i].getBounds2D();
			if (bounds == null) bounds = r;
			else bounds.add(r);
		}
		// Only the body is measured here, before the tail is added.
		bodyBounds = bounds;
		// A tail point inside the body would give a tail hidden by the body.
		if (tailPoint != null && bounds != null && !outline.contains(tailPoint)) {
			Shape tail = plotTail(tailType, bounds, tailPoint);
			if (tail != null) outline.add(new Area(tail));
		}
		setShape(outline, true);
	}

	/**
	 * Returns the tail from the middle of the body to the tail point, or null for TAIL_NULL.
	 */
	static Shape plotTail(int tailType, Rectangle2D body, Point2D tip) {
		double cx = body.getCenterX();
		double cy = body.getCenterY();
		double dx = tip.getX() - cx;
		double dy = tip.getY() - cy;
		double length = Math.sqrt(dx * dx + dy * dy);
		// A tip at the very centre of the body gives no direction, so there is no tail.
		if (length == 0) return null;
		// The unit vector across the tail, used to set its base width.
		double nx = -dy / length;
		double ny = dx / length;
		// The tail base is a quarter of the shorter body side. For example, a 80 by 40 body gives
		// a base of 10.
		double base = Math.min(body.getWidth(), body.getHeight()) / 4;

		switch (tailType) {
		case VisualBubble.TAIL_NULL:
			return null;
		case VisualBubble.TAIL_STRAIGHT: {
			GeneralPath p = new GeneralPath();
			p.moveTo((float) (cx + nx * base / 2), (float) (cy + ny * base / 2));
			p.lineTo((float) tip.getX(), (float) tip.getY());
			p.lineTo((float) (cx - nx * base / 2), (float) (cy - ny * base / 2));
			p.closePath();
			return p;
		}
		case VisualBubble.TAIL_BUBBLED: {
			// Three circles that get smaller toward the tip, starting at the edge of the body.
			Area a = new Area();
			double r = Math.max(3, base / 3);
			for (int i = 0; i < 3; i++) {
				// With f at 0.55, 0.775 and 1.0 of the way to the tip, and radii r, 0.7r and 0.4r,
				// the last circle is centred on the tip.
				double f = 0.55 + 0.45 * i / 2.0;
				double px = cx + dx * f;
				double py = cy + dy * f;
				double cr = r * (1 - i * 0.3);
				a.add(new Area(new Ellipse2D.Double(px - cr, py - cr, 2 * cr, 2 * cr)));
			}
			return a;
		}
		case VisualBubble.TAIL_ARROW: {
			// A shaft ending in a triangular head at the tip.
			double shaft = Math.max(2, base / 4);
			double head = Math.max(6, base / 1.5);
			double ux = dx / length;
			double uy = dy / length;
			double hx = tip.getX() - ux * head;
			double hy = tip.getY() - uy * head;
			GeneralPath p = new GeneralPath();
			p.moveTo((float) (cx + nx * shaft), (float) (cy + ny * shaft));
			p.lineTo((float) (hx + nx * shaft), (float) (hy + ny * shaft));
			p.lineTo((float) (hx + nx * head / 2), (float) (hy + ny * head / 2));
			p.lineTo((float) tip.getX(), (float) tip.getY());
			p.lineTo((float) (hx - nx * head / 2), (float) (hy - ny * head / 2));
			p.lineTo((float) (hx - nx * shaft), (float) (hy - ny * shaft));
			p.lineTo((float) (cx - nx * shaft), (float) (cy - ny * shaft));
			p.closePath();
			return p;
		}
		case VisualBubble.TAIL_CURVED:
		default: {
			// Both sides bend the same way, so the tail sweeps to one side.
			double mx = cx + dx / 2 + nx * length / 5;
			double my = cy + dy / 2 + ny * length / 5;
			GeneralPath p = new GeneralPath();
			p.moveTo((float) (cx + nx * base / 2), (float) (cy + ny * base / 2));
			p.quadTo((float) (mx + nx * base / 4), (float) (my + ny * base / 4), (float) tip.getX(), (float) tip.getY());
			p.quadTo((float) (mx - nx * base / 4), (float) (my - ny * base / 4),
					(float) (cx - nx * base / 2), (float) (cy - ny * base / 2));
			p.closePath();
			return p;
		}
		}
	}

	/**
	 * Copies the outline, and from another border also its kinds, area and tail point.
	 */
	public synchronized void assign(Object c) {
		// Rectangles and points go through the setters or clone, so the two borders never share
		// them.
		super.assign(c);
		if (c instanceof BubbleBorder) {
			BubbleBorder b = (BubbleBorder) c;
			bodyType = b.bodyType;
			tailType = b.tailType;
			setArea(b.area);
			setTailPoint(b.tailPoint);
			bodyBounds = b.bodyBounds == null ? null : (Rectangle2D) b.bodyBounds.clone();
		}
	}
}
