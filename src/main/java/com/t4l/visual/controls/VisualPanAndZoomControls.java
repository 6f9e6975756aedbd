/*
 * While the panel is in pan-and-zoom mode, turns drags into moves of the view centre and clicks
 * and keys into zoom steps. contains and processEvent claim every canvas mouse event in that mode
 * without acting on it, and the listener methods do the work. lastScreenPoint tracks the pointer
 * through a drag, and dragged stops the click that ends a drag from also zooming. keypadZoom ties
 * a keypad key press to the typed event that follows it.
 */
package com.t4l.visual.controls;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The pan and zoom tool: dragging moves the view, a click zooms in around the point clicked and a
 * click with Alt (or the right button) zooms out. The plus and minus keys zoom too.
 */
public class VisualPanAndZoomControls extends VisualComponentControls implements MouseListener,
		MouseMotionListener, KeyListener {

	/**
	 * The pointer in screen pixels at the last press or drag event; null between drags, when the
	 * cursor shows the hand instead of the move cursor.
	 */
	Point2D lastScreenPoint;

	/**
	 * True once the pointer has been dragged since the press; mouseClicked then skips zooming.
	 */
	boolean dragged = false;

	/**
	 * True after a keypad plus or minus press, so that the typed event after it is swallowed
	 * instead of zooming a second time.
	 */
	boolean keypadZoom = false;

	public VisualPanAndZoomControls(VisualCanvasPanel vcp) {
		super(vcp, vcp.getDocumentEditor());
	}

	public boolean contains(VisualComponent c, Point2D p) {
		// Claims the whole canvas in this mode, so the pointer is never over a member's controls.
		return c == null && vcp.getMode() == VisualCanvasPanel.PAN_AND_ZOOM_MODE;
	}

	public void eventWasConsumed(AWTEvent e) {
		lastScreenPoint = null;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// Reporting mouse events as handled means the other controls are told they were consumed
		// and do not act on them.
		return vcp.getMode() == VisualCanvasPanel.PAN_AND_ZOOM_MODE && e instanceof MouseEvent;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (vcp.getMode() != VisualCanvasPanel.PAN_AND_ZOOM_MODE)
			return null;
		return Cursor.getPredefinedCursor(lastScreenPoint != null ? Cursor.MOVE_CURSOR : Cursor.HAND_CURSOR);
	}

	public void mousePressed(MouseEvent e) {
		vcp.requestFocusInWindow();
		lastScreenPoint = e.getPoint();
		dragged = false;
	}

	public void mouseDragged(MouseEvent e) {
		if (lastScreenPoint == null)
			return;
		double zoom = vcp.getZoom();
		Point2D center = vcp.getCenter();
		// The screen offset divided by the zoom gives canvas units, e.g. 30 px right at zoom 2 is
		// 15 units. The centre moves the opposite way so the page follows the pointer.
		double dx = (e.getX() - lastScreenPoint.getX()) / zoom;
		double dy = (e.getY() - lastScreenPoint.getY()) / zoom;
		vcp.setCenter(new Point2D.Double(center.getX() - dx, center.getY() - dy));
		// Each drag step is measured from the previous event, not from the press.
		lastScreenPoint = e.getPoint();
		dragged = true;
		vcp.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	public void mouseReleased(MouseEvent e) {
		lastScreenPoint = null;
		vcp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseClicked(MouseEvent e) {
		if (dragged)
			return;
		// The point is read before zooming, since the mapping depends on the current zoom, and the
		// view is then centred on it.
		Point2D p = vcp.transformToAbstract(e.getPoint());
		boolean out = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 || e.getButton() == MouseEvent.BUTTON3;
		if (out)
			vcp.zoomOut();
		else
			vcp.zoomIn();
		vcp.setCenter(p);
	}

	public void mouseMoved(MouseEvent e) {
		vcp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseEntered(MouseEvent e) {
		vcp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseExited(MouseEvent e) {
		vcp.setCursor(Cursor.getDefaultCursor());
	}

	public void keyPressed(KeyEvent e) {
		// Set before the key tests, so any other key clears it.
		keypadZoom = e.getKeyCode() == KeyEvent.VK_ADD || e.getKeyCode() == KeyEvent.VK_SUBTRACT;
		if (e.getKeyCode() == KeyEvent.VK_ADD) {
			vcp.zoomIn();
			e.consume();
		} else if (e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
			vcp.zoomOut();
			e.consume();
		}
	}

	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ADD || e.getKeyCode() == KeyEvent.VK_SUBTRACT)
			e.consume();
	}

	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Consumes whatever typed event follows a keypad press, so that one press gives one zoom
		// step.
		if (keypadZoom) {
			keypadZoom = false;
			e.consume();
		} else if (c == '+' || c == '=') {
			vcp.zoomIn();
			e.consume();
		} else if (c == '-') {
			vcp.zoomOut();
			e.consume();
		}
	}
}
