/*
 * Lets the user drag out a rectangle in canvas coordinates while the panel is in cropping mode,
 * dims the page outside it, and crops the canvas to it on commit. The mouse listener methods build
 * cropRect from the press point in start and the current drag point. paint reads cropRect, and
 * commitCrop clears it and performs a CropCanvasAction through the editor's action manager.
 * processEvent always returns false, so input reaches this tool only through the listener methods.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The crop tool: a rectangle dragged over the canvas is shown with the rest of the page dimmed;
 * Enter (or a double click inside it) crops the canvas to it as one undoable step, and Escape
 * drops it.
 */
public class VisualCropControls extends VisualComponentControls implements MouseListener, MouseMotionListener,
		KeyListener {

	/**
	 * The press point in canvas coordinates that anchors a drag; while it is null, mouseDragged
	 * does nothing.
	 */
	Point2D start;

	/**
	 * The rectangle shown, in canvas coordinates and clipped to the canvas; null when none is
	 * chosen.
	 */
	Rectangle2D cropRect;

	public VisualCropControls(VisualCanvasPanel vcp) {
		super(vcp, vcp.getDocumentEditor());
	}

	public boolean contains(VisualComponent c, Point2D p) {
		// Answers only for the canvas as a whole (c is null), never for a member.
		return c == null && cropRect != null && p != null && cropRect.contains(p);
	}

	public void eventWasConsumed(AWTEvent e) {
		// Another control took the press, so the anchor is dropped and a following drag cannot
		// stretch a rectangle from it.
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			start = null;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		VisualCanvas canvas = vcp.getCanvas();
		if (c != null || cropRect == null || canvas == null || vcp.getMode() != VisualCanvasPanel.CROPPING_MODE)
			return false;
		// The dimmed area is the canvas bounds minus the rectangle, both mapped through
		// abstractTransform and drawn under screenTransform, so the lines stay one pixel wide at
		// any zoom.
		g.setTransform(screenTransform);
		Area outside = new Area(abstractTransform.createTransformedShape(canvas.getBounds()));
		Rectangle2D r = abstractTransform.createTransformedShape(cropRect).getBounds2D();
		outside.subtract(new Area(r));
		g.setColor(new Color(0, 0, 0, 100));
		g.fill(outside);
		g.setColor(Color.white);
		// A solid white line under a black 4-on, 4-off dashed line keeps the border visible on
		// light and dark pages.
		g.setStroke(new BasicStroke(1));
		g.draw(r);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0));
		g.draw(r);
		// Leaves the graphics in canvas coordinates for the painting that follows.
		g.setTransform(abstractTransform);
		return true;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (vcp.getMode() != VisualCanvasPanel.CROPPING_MODE)
			return null;
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	/** Crops the canvas to the rectangle shown, if any. */
	public void commitCrop() {
		VisualCanvas canvas = vcp.getCanvas();
		// The rectangle is taken and cleared before cropping, so the overlay goes away whether the
		// crop happens, is skipped or fails.
		Rectangle2D r = cropRect;
		cropRect = null;
		vcp.repaint();
		// A rectangle under 1 unit wide or high is dropped, for example the zero-width one left by
		// a press and a tiny drag.
		if (canvas == null || r == null || r.getWidth() < 1 || r.getHeight() < 1)
			return;
		try {
			ActionManager manager = docEditor.getActionManager();
			// The single canvas goes into one action. An exception is printed rather than thrown,
			// so the mouse or key handler that called this returns normally.
			manager.perform(new CropCanvasAction(manager.newActionContext(), new VisualCanvas[] { canvas }, r));
		} catch (Exception ex) {
			ErrorManager.println(ex);
		}
	}

	public void mousePressed(MouseEvent e) {
		// Focus is needed so that Enter and Escape reach keyPressed.
		vcp.requestFocusInWindow();
		Point2D p = vcp.transformToAbstract(e.getPoint());
		// A double click inside the rectangle commits it. start is cleared so that a drag after it
		// cannot begin a new rectangle.
		if (cropRect != null && cropRect.contains(p) && e.getClickCount() == 2) {
			commitCrop();
			start = null;
			return;
		}
		start = p;
		// A press inside keeps the rectangle until a drag replaces it; a press outside drops it.
		if (cropRect != null && !cropRect.contains(p))
			cropRect = null;
		vcp.repaint();
	}

	public void mouseDragged(MouseEvent e) {
		if (start == null)
			return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		// Taking the minimum corner and the absolute sizes accepts a drag in any direction, e.g.
		// start (50,40) and pointer (20,90) give x 20, y 40, width 30, height 50.
		Rectangle2D r = new Rectangle2D.Double(Math.min(start.getX(), p.getX()), Math.min(start.getY(), p.getY()),
				Math.abs(p.getX() - start.getX()), Math.abs(p.getY() - start.getY()));
		VisualCanvas canvas = vcp.getCanvas();
		if (canvas != null)
			Rectangle2D.intersect(r, canvas.getBounds(), r);
		cropRect = r;
		vcp.repaint();
	}

	public void mouseReleased(MouseEvent e) {
		start = null;
	}

	public void mouseClicked(MouseEvent e) {
		if (cropRect != null && !cropRect.contains(vcp.transformToAbstract(e.getPoint()))) {
			cropRect = null;
			vcp.repaint();
		}
	}

	public void mouseMoved(MouseEvent e) {
		vcp.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	public void mouseEntered(MouseEvent e) {
		vcp.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	public void mouseExited(MouseEvent e) {
		vcp.setCursor(Cursor.getDefaultCursor());
	}

	public void keyPressed(KeyEvent e) {
		// Enter commits and Escape discards; both are consumed so that no other key handling acts
		// on them.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			commitCrop();
			e.consume();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cropRect = null;
			start = null;
			vcp.repaint();
			e.consume();
		}
	}

	public void keyReleased(KeyEvent e) {
		// The release of the same keys is consumed as well.
		if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE)
			e.consume();
	}

	public void keyTyped(KeyEvent e) {
		// The typed characters for Enter and Escape are consumed in the same way.
		if (e.getKeyChar() == '\n' || e.getKeyChar() == 27)
			e.consume();
	}
}
