/*
 * In default mode, with exactly one unlocked shape selected, paints that shape's points as squares
 * of a fixed screen size and turns presses, drags and releases on them into point edits.
 * getPointAt finds the point near the pointer; a press stores it in the selected fields, and each
 * drag performs a SetPointAction carrying one event key made from the press time. The release
 * flushes the buffered action. A double click on the shape away from its points adds a point with
 * AddPointAction.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.SetPointAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Shows the points of the selected shape as small squares and lets the user drag them; a double
 * click on the shape adds a point there. Each drag is one undoable step.
 */
public class VisualShapeControls extends VisualComponentControls {

	/** The size of a point's square on screen, in pixels. */
	public static float pointWidth = 7;

	/**
	 * Static, so it is shared by every instance.
	 */
	static boolean addingPointsEnabled = true;

	/** Whether a double click on a shape adds a point to it. */
	public static void setAddingPointsEnabled(boolean b) {
		addingPointsEnabled = b;
	}

	/**
	 * The point being dragged, given by shape, path index and point index; the indices are -1 when
	 * none is.
	 */
	public VisualShape selectedShape;
	public int selectedPath = -1;
	public int selectedPoint = -1;

	/**
	 * The point under the pointer, used only to choose its fill colour.
	 */
	VisualShape indicatedShape;
	int indicatedPath = -1;
	int indicatedPoint = -1;

	/**
	 * When false, getShape returns null, so nothing is painted or handled.
	 */
	boolean active = true;

	/**
	 * Made from the press time and passed with every SetPointAction of the same drag.
	 */
	Object eventKey;

	public VisualShapeControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
		// Stores this instance in the editor under the key "visual shape controls".
		if (docEditor != null)
			docEditor.set("visual shape controls", this);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean b) {
		if (active == b)
			return;
		active = b;
		// Turning off clears the selected and indicated points, so none is still marked when it is
		// turned back on.
		if (!b) {
			selectedShape = null;
			selectedPath = selectedPoint = -1;
			setIndicatedPoint(null, -1, -1);
		}
		vcp.repaint();
	}

	/** Marks the point under the mouse; returns true if that changed what is shown. */
	public boolean setIndicatedPoint(VisualShape shape, int path, int point) {
		// Returns false when nothing changed, so callers can skip the repaint.
		if (shape == indicatedShape && path == indicatedPath && point == indicatedPoint)
			return false;
		indicatedShape = shape;
		indicatedPath = path;
		indicatedPoint = point;
		return true;
	}

	/** The shape whose points are shown: the only member selected, if it is an unlocked shape. */
	private VisualShape getShape() {
		if (!active || vcp.getMode() != VisualCanvasPanel.DEFAULT_MODE)
			return null;
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		if (selection.length != 1 || !(selection[0] instanceof VisualShape))
			return null;
		VisualShape shape = (VisualShape) selection[0];
		return shape.isLocked() ? null : shape;
	}

	/** The {path, point} of the shape's point within reach of p, or null. */
	private int[] getPointAt(VisualShape shape, Point2D p) {
		if (p == null)
			return null;
		// The reach is pointWidth screen pixels in canvas units: at zoom 2, a point counts within
		// 3.5 units on each axis, a square test rather than a circle.
		double reach = pointWidth / vcp.getZoom();
		Point2D q = new Point2D.Double();
		// Searching from the last path and last point down returns the point painted last, which
		// is on top when points overlap.
		for (int path = shape.getPathCount() - 1; path >= 0; path--) {
			for (int point = shape.getPointCount(path) - 1; point >= 0; point--) {
				shape.getPoint(point, path, q);
				if (Math.abs(q.getX() - p.getX()) <= reach && Math.abs(q.getY() - p.getY()) <= reach)
					return new int[] { path, point };
			}
		}
		return null;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualShape shape = getShape();
		return c == null && shape != null && getPointAt(shape, p) != null;
	}

	public void eventWasConsumed(AWTEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			selectedShape = null;
			selectedPath = selectedPoint = -1;
		}
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		VisualShape shape = getShape();
		if (c != null || shape == null)
			return false;
		g.setTransform(screenTransform);
		Point2D q = new Point2D.Double();
		float w = pointWidth;
		for (int path = 0; path < shape.getPathCount(); path++) {
			for (int point = 0; point < shape.getPointCount(path); point++) {
				shape.getPoint(point, path, q);
				// The point is mapped to screen coordinates in place, so each square stays
				// pointWidth pixels wide at any zoom.
				abstractTransform.transform(q, q);
				Rectangle2D r = new Rectangle2D.Double(q.getX() - w / 2, q.getY() - w / 2, w, w);
				boolean selected = shape == selectedShape && path == selectedPath && point == selectedPoint;
				boolean indicated = shape == indicatedShape && path == indicatedPath && point == indicatedPoint;
				g.setColor(selected ? Color.blue : (indicated ? new Color(140, 170, 255) : Color.white));
				g.fill(r);
				g.setColor(Color.black);
				g.draw(r);
			}
		}
		g.setTransform(abstractTransform);
		return true;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null)
			return false;
		VisualShape shape = getShape();
		if (shape == null)
			return false;
		MouseEvent me = (MouseEvent) e;
		ActionManager manager = docEditor.getActionManager();
		try {
			switch (me.getID()) {
			case MouseEvent.MOUSE_MOVED: {
				int[] hit = getPointAt(shape, p);
				// Repaints only when the point under the pointer changes; returning false leaves
				// moves to the other controls.
				boolean changed = hit == null ? setIndicatedPoint(null, -1, -1) : setIndicatedPoint(shape, hit[0], hit[1]);
				if (changed)
					vcp.repaint();
				return false;
			}
			case MouseEvent.MOUSE_PRESSED: {
				int[] hit = getPointAt(shape, p);
				if (hit != null) {
					selectedShape = shape;
					selectedPath = hit[0];
					selectedPoint = hit[1];
					// The press time becomes the key that every SetPointAction of this drag
					// carries.
					eventKey = new Long(me.getWhen());
					vcp.repaint();
					return true;
				}
				// A press away from the points clears the selection, so a later drag moves
				// nothing.
				selectedShape = null;
				selectedPath = selectedPoint = -1;
				// A double click inside the shape adds a point there, unless adding was turned off
				// with setAddingPointsEnabled.
				if (addingPointsEnabled && me.getClickCount() == 2 && shape.contains(p)) {
					manager.perform(new AddPointAction(manager.newActionContext(), shape, p, true, new Long(me.getWhen())));
					return true;
				}
				return false;
			}
			case MouseEvent.MOUSE_DRAGGED:
				// Only a drag that began on a point of the shape still selected moves that point.
				if (selectedShape != shape || selectedPoint < 0)
					return false;
				manager.perform(new SetPointAction(manager.newActionContext(), shape, selectedPoint, selectedPath, p, eventKey));
				return true;
			case MouseEvent.MOUSE_RELEASED:
				if (selectedShape != shape || selectedPoint < 0)
					return false;
				// The release flushes the action buffered by the drag before the next edit.
				manager.flushBufferedAction();
				return true;
			default:
				return false;
			}
		} catch (Exception ex) {
			ErrorManager.println(ex);
			return false;
		}
	}
}
