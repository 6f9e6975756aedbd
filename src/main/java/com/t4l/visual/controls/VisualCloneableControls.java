package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Pressing on a cloneable member makes a copy of it (unlocked and not cloneable) in front of it,
 * and dragging then moves the copy; the original stays where it is.
 */
public class VisualCloneableControls extends VisualComponentControls {

	/** The copy being dragged, or null. */
	VisualMember copy;

	/** The action that added the copy, then the last step moving it: done before the next step is made. */
	String addActionID;

	/**
	 * Where the last step left the copy, so each step moves only by the mouse's change since then.
	 */
	Point2D lastPoint;

	Object eventKey;

	public VisualCloneableControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
	}

	private static boolean isCloneable(VisualMember m) {
		// A member with no parent is never cloned, since the copy goes into the same parent.
		return m != null && m.isCloneable() && m.getParent() != null;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			copy = null;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (vcp.getMode() != VisualCanvasPanel.DEFAULT_MODE || p == null)
			return null;
		VisualComponent c = vcp.getComponentAtPoint(p, true, 0, false, false, false, false);
		if (c instanceof VisualMember && isCloneable((VisualMember) c))
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		return null;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null || vcp.getMode() != VisualCanvasPanel.DEFAULT_MODE)
			return false;
		MouseEvent me = (MouseEvent) e;
		ActionManager manager = docEditor.getActionManager();
		try {
			switch (me.getID()) {
			case MouseEvent.MOUSE_PRESSED: {
				// Only a single press clones; a double click passes on to other controls.
				if (!isCloneable(m) || me.getClickCount() != 1)
					return false;
				VisualMember clone = (VisualMember) m.cloneNode();
				clone.setLocked(false);
				clone.setCloneable(false);
				clone.setProtected(false);
				DocumentNode parent = m.getParent();
				// Index plus one puts the copy just after the original in its parent, in front of
				// it.
				AddAction add = new AddAction(manager.newActionContext(), parent, clone, parent.getIndex(m) + 1, false,
						AddAction.TYPE_CLONED);
				manager.perform(add);
				addActionID = add.getActionID();
				copy = clone;
				lastPoint = p;
				eventKey = new Long(me.getWhen());
				return true;
			}
			case MouseEvent.MOUSE_DRAGGED: {
				if (copy == null)
					return false;
				// The copy must exist, and the last step be done, before the next step is made.
				manager.waitForAction(addActionID);
				DocumentNode[] selection = vcp.getSelectionModel().getSelection();
				double dx = p.getX() - lastPoint.getX();
				double dy = p.getY() - lastPoint.getY();
				// A zero move or an empty selection makes no step, yet the drag is still consumed.
				if ((dx != 0 || dy != 0) && selection.length > 0) {
					// The step moves whatever is selected, not the copy field itself.
					TranslateAction step = new TranslateAction(manager.newActionContext(), selection, dx, dy, eventKey);
					manager.perform(step);
					addActionID = step.getActionID();
					// The next step starts from where this one moves the copy to, kept on the canvas.
					lastPoint = new Point2D.Double(lastPoint.getX() + step.getDX(), lastPoint.getY() + step.getDY());
				}
				return true;
			}
			case MouseEvent.MOUSE_RELEASED:
				if (copy == null)
					return false;
				copy = null;
				manager.flushBufferedAction();
				return true;
			default:
				return false;
			}
		} catch (Exception ex) {
			ErrorManager.println(ex);
			// After a failure, later drags and the release are ignored.
			copy = null;
			return false;
		}
	}
}
