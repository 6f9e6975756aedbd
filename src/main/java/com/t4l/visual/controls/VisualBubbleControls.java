/*
 * Draws a yellow handle at the tail tip of the selected speech bubble and turns a press, drag and
 * release on it into anchor changes. getBubble gates every method: the panel must be in default
 * mode, and exactly one unlocked bubble must be selected. A press on the handle sets dragging and
 * takes its time as the event key. Each drag converts the mouse point into the bubble's own
 * coordinates and performs a SetBubbleAnchorAction with that key. The release clears dragging and
 * flushes the buffered action.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Shows a handle at the tip of the tail of the selected speech bubble; dragging the handle moves
 * the tip, one undoable step per drag.
 */
public class VisualBubbleControls extends VisualComponentControls {

	/**
	 * The drawn circle's diameter in screen pixels; isOnHandle uses the whole value as its hit
	 * radius, so a press counts up to twice the drawn radius from the tip.
	 */
	static final float HANDLE_SIZE = 9;

	boolean dragging = false;

	/**
	 * The press time, passed to every anchor action of the same drag; each new press on the handle
	 * replaces it.
	 */
	Object eventKey;

	public VisualBubbleControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
	}

	/** The only member selected, if it is an unlocked bubble and the panel is in its default mode. */
	private VisualBubble getBubble() {
		if (vcp.getMode() != VisualCanvasPanel.DEFAULT_MODE)
			return null;
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		if (selection.length != 1 || !(selection[0] instanceof VisualBubble))
			return null;
		VisualBubble bubble = (VisualBubble) selection[0];
		return bubble.isLocked() ? null : bubble;
	}

	/** The tip of the tail in canvas coordinates. */
	private static Point2D getAnchor(VisualBubble bubble) {
		Point2D p = bubble.getBubbleAnchor();
		// Writes the transformed point back into p, turning the anchor from bubble coordinates
		// into canvas coordinates.
		return bubble.getTransform().transform(p, p);
	}

	private boolean isOnHandle(VisualBubble bubble, Point2D p) {
		if (p == null)
			return false;
		// Divided by zoom so the reach stays the same on screen: at zoom 2, reach is 4.5 canvas
		// units, which is 9 screen pixels.
		double reach = HANDLE_SIZE / vcp.getZoom();
		return getAnchor(bubble).distance(p) <= reach;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualBubble bubble = getBubble();
		return c == null && bubble != null && isOnHandle(bubble, p);
	}

	public void eventWasConsumed(AWTEvent e) {
		// Another control took the press, so any drag still marked from before is dropped.
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			dragging = false;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		VisualBubble bubble = getBubble();
		if (c != null || bubble == null)
			return false;
		// Mapped to screen space first and drawn under screenTransform, so the circle stays 9
		// pixels across at any zoom.
		Point2D p = abstractTransform.transform(getAnchor(bubble), null);
		g.setTransform(screenTransform);
		Ellipse2D e = new Ellipse2D.Double(p.getX() - HANDLE_SIZE / 2, p.getY() - HANDLE_SIZE / 2, HANDLE_SIZE,
				HANDLE_SIZE);
		g.setColor(Color.yellow);
		g.fill(e);
		g.setColor(Color.black);
		g.draw(e);
		g.setTransform(abstractTransform);
		return true;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		VisualBubble bubble = getBubble();
		if (bubble != null && (dragging || isOnHandle(bubble, p)))
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		return null;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null)
			return false;
		VisualBubble bubble = getBubble();
		if (bubble == null)
			return false;
		MouseEvent me = (MouseEvent) e;
		try {
			ActionManager manager = docEditor.getActionManager();
			switch (me.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				if (!isOnHandle(bubble, p))
					return false;
				dragging = true;
				eventKey = new Long(me.getWhen());
				return true;
			case MouseEvent.MOUSE_DRAGGED:
				if (!dragging)
					return false;
				// Back into the bubble's own coordinates, the space getBubbleAnchor uses; a
				// singular transform throws and the event is left unhandled.
				Point2D anchor = bubble.getTransform().inverseTransform(p, null);
				manager.perform(new SetBubbleAnchorAction(manager.newActionContext(), bubble, anchor, eventKey));
				return true;
			case MouseEvent.MOUSE_RELEASED:
				if (!dragging)
					return false;
				dragging = false;
				// Ends the buffered run of anchor actions started by this drag.
				manager.flushBufferedAction();
				return true;
			default:
				return false;
			}
		} catch (NoninvertibleTransformException ex) {
			return false;
		} catch (Exception ex) {
			ErrorManager.println(ex);
			return false;
		}
	}
}
