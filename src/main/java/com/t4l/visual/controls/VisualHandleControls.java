package com.t4l.visual.controls;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Handles drawn over the canvas at points given by a subclass, which the user can drag. The
 * subclass says how many handles there are, where each one is (in canvas coordinates), what
 * shape it has, and what dragging it does; this class draws them at a fixed size on screen,
 * finds the one under the pointer and follows the drag.
 */
public abstract class VisualHandleControls extends VisualComponentControls {

	/** The size of a handle on screen, in pixels. */
	public static final float HANDLE_SIZE = 10;

	/** The handle under the pointer, or -1. */
	protected int indicatedHandle = -1;

	/** The handle being dragged, or -1. */
	protected int selectedHandle = -1;

	/** The transform from canvas to screen coordinates at the last paint or event. */
	private AffineTransform transform = new AffineTransform();

	public VisualHandleControls(VisualCanvasPanel vcp) {
		super(vcp, vcp.getDocumentEditor());
	}

	protected abstract int getHandleCount();

	/** Where the handle is, in canvas coordinates, or null if it is not shown. */
	protected abstract Point2D getHandleAnchor(int handleIndex);

	/** Moves the handle to (x, y) in canvas coordinates; returns true if anything changed. */
	protected abstract boolean setHandleAnchor(int handleIndex, float x, float y, boolean shiftModifier);

	/** Adds the on-screen shape of the handle to the path (use the define methods). */
	protected abstract void defineHandle(int index, GeneralPath path);

	/** The component the handles belong to; null if they are painted with the top layer. */
	protected abstract VisualComponent getComponent();

	protected Color getHandleFill(int handleIndex) {
		// Selected wins over indicated when both name the same handle.
		if (handleIndex == selectedHandle)
			return Color.blue;
		if (handleIndex == indicatedHandle)
			return new Color(140, 170, 255);
		return Color.white;
	}

	protected Color getHandleBorder(int handleIndex) {
		return Color.black;
	}

	public int getSelectedHandle() {
		return selectedHandle;
	}

	public int getIndicatedHandle() {
		return indicatedHandle;
	}

	public boolean isActive() {
		return getHandleCount() > 0;
	}

	// ------------------------------------------------------------------
	// handle shapes, in screen coordinates
	// ------------------------------------------------------------------

	private Point2D toScreen(Point2D p) {
		// Uses the transform saved at the last paint or event; before either it is the identity.
		return transform.transform(p, null);
	}

	/** A circle centred on the point. */
	protected void defineCircle(Point2D p, GeneralPath path) {
		Point2D s = toScreen(p);
		// Sized in screen pixels, so handles stay HANDLE_SIZE at any zoom; a centre at screen
		// (100, 50) gives a 10 by 10 box from (95, 45).
		path.append(new Ellipse2D.Double(s.getX() - HANDLE_SIZE / 2, s.getY() - HANDLE_SIZE / 2, HANDLE_SIZE,
				HANDLE_SIZE), false);
	}

	/** An arrow head pointing in the direction of angle (radians), with its base at the point. */
	protected void defineArrowFromBase(Point2D p, double angle, GeneralPath path) {
		Point2D s = toScreen(p);
		double l = HANDLE_SIZE * 1.5;
		double w = HANDLE_SIZE / 2;
		double cos = Math.cos(angle), sin = Math.sin(angle);
		// Base corners lie w either side across the angle, the tip l along it; at angle 0 the base
		// runs from (x, y + 5) to (x, y - 5) and the tip is at (x + 15, y).
		path.moveTo((float) (s.getX() - sin * w), (float) (s.getY() + cos * w));
		path.lineTo((float) (s.getX() + cos * l), (float) (s.getY() + sin * l));
		path.lineTo((float) (s.getX() + sin * w), (float) (s.getY() - cos * w));
		path.closePath();
	}

	/** An arrow head pointing in the direction of angle (radians), centred on the point. */
	protected void defineArrowFromCenter(Point2D p, double angle, GeneralPath path) {
		double l = HANDLE_SIZE * 0.75;
		Point2D s = toScreen(p);
		// The base is placed 7.5 pixels behind the point on screen, then mapped back to canvas
		// coordinates because defineArrowFromBase maps to screen again; the 15-pixel arrow is then
		// centred on the point.
		Point2D base = new Point2D.Double(s.getX() - Math.cos(angle) * l, s.getY() - Math.sin(angle) * l);
		try {
			defineArrowFromBase(transform.inverseTransform(base, null), angle, path);
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			// With a transform that cannot be inverted the arrow falls back to a circle.
			defineCircle(p, path);
		}
	}

	private GeneralPath getHandleShape(int index) {
		GeneralPath path = new GeneralPath();
		defineHandle(index, path);
		return path;
	}

	/** The handle whose shape contains the screen point, or -1. */
	private int getHandleAt(Point2D screenPoint) {
		// Searched last to first, so where handles overlap the one painted last, on top, is
		// picked.
		for (int i = getHandleCount() - 1; i >= 0; i--) {
			GeneralPath path = getHandleShape(i);
			// The 4-pixel square around the pointer lets thin or small shapes be hit within about
			// 2 pixels.
			if (path.contains(screenPoint) || path.intersects(screenPoint.getX() - 2, screenPoint.getY() - 2, 4, 4))
				return i;
		}
		return -1;
	}

	/** The screen area the handles cover, or null if there are none. */
	public Rectangle getBounds() {
		Rectangle r = null;
		for (int i = 0; i < getHandleCount(); i++) {
			Rectangle b = getHandleShape(i).getBounds();
			// Handles that define no shape have empty bounds and are skipped so they cannot
			// stretch the union.
			if (b.isEmpty())
				continue;
			if (r == null)
				r = b;
			else
				r.add(b);
		}
		if (r != null)
			r.grow(2, 2);
		return r;
	}

	/** The screen area of the handles when they were last painted. */
	private Rectangle paintedBounds;

	/**
	 * Repaints the handles: with false the area where they were last painted, with true the area
	 * where they are now.
	 */
	public void repaint(boolean current) {
		// A drag repaints both: the old area before the move and the new one after, so no trace is
		// left.
		Rectangle r = current ? getBounds() : paintedBounds;
		if (r != null)
			vcp.getContentPanel().repaint(r);
	}

	// ------------------------------------------------------------------
	// controls
	// ------------------------------------------------------------------

	public boolean contains(VisualComponent c, Point2D p) {
		if (c != getComponent() || p == null || !isActive())
			return false;
		return getHandleAt(toScreen(p)) != -1;
	}

	public void eventWasConsumed(AWTEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			selectedHandle = -1;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (!isActive() || p == null)
			return null;
		if (selectedHandle != -1 || getHandleAt(toScreen(p)) != -1)
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		return null;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// Saved before the component check, so hit tests use the latest view even when this call
		// paints nothing.
		transform = new AffineTransform(abstractTransform);
		if (c != getComponent() || !isActive())
			return false;
		// Recorded for repaint(false), which must clear where the handles were drawn.
		paintedBounds = getBounds();
		g.setTransform(screenTransform);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < getHandleCount(); i++) {
			GeneralPath path = getHandleShape(i);
			g.setColor(getHandleFill(i));
			g.fill(path);
			g.setColor(getHandleBorder(i));
			g.draw(path);
		}
		g.setTransform(abstractTransform);
		return true;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// Saved for every event, so the hit tests below see the current view.
		transform = new AffineTransform(abstractTransform);
		if (!(e instanceof MouseEvent) || !isActive())
			return false;
		return processMouseEvent((MouseEvent) e, m, p, screenTransform, abstractTransform);
	}

	/**
	 * Follows a handle drag: a press on a handle selects it, dragging moves it and the release
	 * lets it go. Moving the mouse marks the handle under it.
	 */
	protected boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (p == null)
			return false;
		switch (e.getID()) {
		case MouseEvent.MOUSE_MOVED: {
			int h = getHandleAt(toScreen(p));
			if (h != indicatedHandle) {
				indicatedHandle = h;
				repaint(true);
			}
			// Moving only changes the highlight; returning false leaves the event to the other
			// controls.
			return false;
		}
		case MouseEvent.MOUSE_PRESSED: {
			int h = getHandleAt(toScreen(p));
			// A press off every handle clears both marks and is left for other controls.
			indicatedHandle = h;
			selectedHandle = h;
			if (h == -1)
				return false;
			repaint(true);
			return true;
		}
		case MouseEvent.MOUSE_DRAGGED:
			if (selectedHandle == -1)
				return false;
			repaint(false);
			// The handle is repainted whether or not setHandleAnchor reports a change.
			setHandleAnchor(selectedHandle, (float) p.getX(), (float) p.getY(),
					(e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0);
			repaint(true);
			return true;
		case MouseEvent.MOUSE_RELEASED:
			if (selectedHandle == -1)
				return false;
			selectedHandle = -1;
			repaint(true);
			return true;
		default:
			return false;
		}
	}
}
