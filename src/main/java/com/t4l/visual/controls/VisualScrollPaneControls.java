package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Passes mouse events over the scroll bars of a scroll pane member to the scroll pane, so its
 * scroll bars can be clicked and dragged on the canvas.
 */
public class VisualScrollPaneControls extends VisualComponentControls {

	/** The scroll pane that took the last press, which keeps the events until the release. */
	VisualScrollPane pressedPane;

	public VisualScrollPaneControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
	}

	/** The member itself or its nearest ancestor that is a scroll pane, or null. */
	private static VisualScrollPane findScrollPane(DocumentNode node) {
		while (node != null) {
			if (node instanceof VisualScrollPane)
				return (VisualScrollPane) node;
			node = node.getParent();
		}
		return null;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
		// A press taken by another control ends any capture here.
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			pressedPane = null;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null)
			return false;
		MouseEvent me = (MouseEvent) e;
		// From press to release, events go to the pane that took the press, even after the pointer
		// leaves it.
		VisualScrollPane pane = pressedPane != null ? pressedPane : findScrollPane(m);
		if (pane == null)
			return false;
		boolean consumed = pane.mouseEvent(me, p, abstractTransform.getScaleX(), abstractTransform.getScaleY());
		// Only a consumed press captures the pane.
		if (consumed && me.getID() == MouseEvent.MOUSE_PRESSED)
			pressedPane = pane;
		// Any release ends the capture, consumed or not.
		if (me.getID() == MouseEvent.MOUSE_RELEASED)
			pressedPane = null;
		if (consumed)
			vcp.repaint();
		return consumed;
	}
}
