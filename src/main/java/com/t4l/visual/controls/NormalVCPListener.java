package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.action.TranslateAction;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * The mouse and keyboard handling of a canvas panel in its default and playback modes, and the
 * painting of its components and controls.
 * <p>
 * Each event goes first to the panel's controls, last added first; the first control that
 * handles it consumes it and the others are told. An event no control wants selects what was
 * clicked (shift or the menu key adds to or removes from the selection), and dragging a
 * selected member moves the selection as one undoable step per drag.
 */
public class NormalVCPListener implements MouseListener, MouseMotionListener, KeyListener {

	final VisualCanvasPanel vcp;

	/** Whether the current press started a gesture this listener follows. */
	boolean mouseActive = false;

	/** The control that took the press, and so gets the rest of the gesture. */
	VisualComponentControls consumer;

	/** The member the press was handed to the consumer with, handed again with the rest of the gesture. */
	VisualMember consumerMember;

	Point2D lastPoint;

	boolean dragging = false;

	/**
	 * One key per drag, from the time of the press, given to every TranslateAction of that drag.
	 */
	Object dragEventKey;

	/** The last step of the drag under way, which is done before the next step is made. */
	String lastStepID;

	public NormalVCPListener(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/** Starts or stops following the current mouse gesture; stopping drops any drag under way. */
	public void setMouseActive(boolean b, MouseEvent e) {
		mouseActive = b;
		if (!b) {
			consumer = null;
			consumerMember = null;
			dragging = false;
			lastPoint = null;
		}
	}

	// ------------------------------------------------------------------
	// painting
	// ------------------------------------------------------------------

	/**
	 * Paints the component (a canvas without its members, which are painted one by one) and then
	 * lets every control paint over it. A null component paints only the controls' top layer.
	 */
	public void paint(Graphics2D g, VisualComponent c, float frame, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setTransform(abstractTransform);
				if (c instanceof VisualCanvas)
					c.paint(frame, g2, false, false);
				else
					c.paint(frame, g2, false);
			} finally {
				g2.dispose();
			}
		}
		// In playback mode, a null component paints no control layer.
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE && c == null)
			return;
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		for (int i = 0; i < controls.length; i++) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setTransform(abstractTransform);
				controls[i].paint(g2, c, screenTransform, abstractTransform);
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			} finally {
				g2.dispose();
			}
		}
	}

	// ------------------------------------------------------------------
	// dispatching
	// ------------------------------------------------------------------

	private AffineTransform getAbstractTransform() {
		return vcp.calculateTransform();
	}

	/** Offers the event to the controls; returns true if one consumed it. */
	private boolean dispatch(AWTEvent e, VisualMember m, Point2D p) {
		// The screen transform is left as the identity.
		AffineTransform screenTransform = new AffineTransform();
		AffineTransform abstractTransform = getAbstractTransform();
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		// Once a control has taken a press, the rest of the mouse gesture goes only to it, even if
		// another control would want it. The release ends this. Key events always go through the
		// loop.
		if (consumer != null && e instanceof MouseEvent && e.getID() != MouseEvent.MOUSE_PRESSED) {
			boolean b = consumer.processEvent(e, m, p, screenTransform, abstractTransform);
			if (e.getID() == MouseEvent.MOUSE_RELEASED)
				consumer = null;
			return b;
		}
		// The last-added control is asked first, so it wins over earlier ones.
		for (int i = controls.length - 1; i >= 0; i--) {
			if (controls[i].processEvent(e, m, p, screenTransform, abstractTransform)) {
				for (int j = 0; j < controls.length; j++) {
					if (j != i)
						controls[j].eventWasConsumed(e);
				}
				// Only a press picks the consumer. A control that consumes a drag or key event
				// does not take over later events.
				if (e.getID() == MouseEvent.MOUSE_PRESSED) {
					consumer = controls[i];
					consumerMember = m;
				}
				return true;
			}
		}
		return false;
	}

	private VisualComponent getComponentAt(Point2D p) {
		return vcp.getComponentAtPoint(p, true, 0, false, false, false, false);
	}

	/**
	 * The member the controls are handed for a member under the mouse or selected: the member
	 * itself, or the text box of a speech bubble, so the text controls edit the bubble's text. A
	 * cloneable bubble is handed whole, to be copied.
	 */
	private static VisualMember getControlledMember(DocumentNode c) {
		// A bubble that is not cloneable hands over its first VisualTextBox child. If it has none,
		// the bubble itself is handed over.
		if (c instanceof VisualTextBubble && !((VisualTextBubble) c).isCloneable()) {
			for (int i = 0; i < c.getChildCount(); i++) {
				if (c.getChildAt(i) instanceof VisualTextBox)
					return (VisualTextBox) c.getChildAt(i);
			}
		}
		return c instanceof VisualMember ? (VisualMember) c : null;
	}

	private void updateCursor(MouseEvent e, Point2D p) {
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		for (int i = controls.length - 1; i >= 0; i--) {
			Cursor c = controls[i].getCursor(e, p);
			if (c != null) {
				vcp.setCursor(c);
				return;
			}
		}
		vcp.setCursor(Cursor.getDefaultCursor());
	}

	// ------------------------------------------------------------------
	// mouse
	// ------------------------------------------------------------------

	public void mousePressed(MouseEvent e) {
		// Focus is taken so that later key events reach this listener.
		vcp.requestFocusInWindow();
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualComponent c = getComponentAt(p);
		setMouseActive(true, e);
		if (dispatch(e, getControlledMember(c), p))
			return;
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
			return;

		SelectionModel selection = vcp.getSelectionModel();
		// Shift or the meta key toggles the clicked member in and out of the selection.
		boolean toggle = (e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0;
		// A press on empty space, the canvas or an unselectable component clears the selection,
		// unless toggling, and starts no drag.
		if (c == null || c instanceof VisualCanvas || !vcp.isVisualComponentSelectable(c)) {
			if (!toggle)
				selection.setSelection(new DocumentNode[0]);
			return;
		}
		if (toggle) {
			if (selection.contains(c))
				selection.removeObject(c);
			else
				selection.addObject(c);
		} else if (!selection.contains(c)) {
			selection.setSelection(new DocumentNode[] { c });
		}
		// A member that a toggle just removed does not become the leading selection.
		if (selection.contains(c))
			selection.setLeadingSelection(c);
		// lastPoint is set only here, so only a press on a selectable member starts a drag.
		lastPoint = p;
		dragEventKey = new Long(e.getWhen());
		lastStepID = null;
	}

	public void mouseDragged(MouseEvent e) {
		if (!mouseActive)
			return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		if (consumer != null) {
			// The consumer gets the member from the press, not whatever is under the mouse now.
			dispatch(e, consumerMember, p);
			return;
		}
		if (lastPoint == null || vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
			return;
		double dx = p.getX() - lastPoint.getX();
		double dy = p.getY() - lastPoint.getY();
		// A move with no change makes no step.
		if (dx == 0 && dy == 0)
			return;
		DocumentNode[] moving = getTranslatableSelection();
		if (moving.length == 0)
			return;
		DocumentEditor docEditor = vcp.getDocumentEditor();
		try {
			ActionManager manager = docEditor.getActionManager();
			// The step is kept on the canvas from where the selection is, so the last step has to
			// be done first.
			manager.waitForAction(lastStepID);
			TranslateAction step = new TranslateAction(manager.newActionContext(), moving, dx, dy, dragEventKey);
			// The next step starts from where this one moves the selection to, which the action
			// may have rounded to whole pixels or kept on the canvas.
			lastPoint = new Point2D.Double(lastPoint.getX() + step.getDX(), lastPoint.getY() + step.getDY());
			manager.perform(step);
			lastStepID = step.getActionID();
			dragging = true;
		} catch (Exception ex) {
			ErrorManager.println(ex);
			setMouseActive(false, e);
		}
	}

	/** The selected members that may be moved: locked ones stay where they are. */
	private DocumentNode[] getTranslatableSelection() {
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode node : selection) {
			// Locked members, and those the panel will not move, stay where they are.
			if (node instanceof VisualMember && !node.isLocked() && vcp.isTranslatable((VisualMember) node))
				list.add(node);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	public void mouseReleased(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		if (consumer != null) {
			dispatch(e, consumerMember, p);
		} else {
			dispatch(e, getControlledMember(getComponentAt(p)), p);
		}
		// Flushing on release closes the drag's buffered step, so the next drag starts a new one.
		if (dragging) {
			try {
				vcp.getDocumentEditor().getActionManager().flushBufferedAction();
			} catch (Exception ex) {
				ErrorManager.println(ex);
			}
		}
		// The gesture always ends on release, whether or not a control took it.
		setMouseActive(false, e);
	}

	public void mouseClicked(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		dispatch(e, getControlledMember(getComponentAt(p)), p);
	}

	public void mouseMoved(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		dispatch(e, getControlledMember(getComponentAt(p)), p);
		updateCursor(e, p);
	}

	public void mouseEntered(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		updateCursor(e, p);
	}

	public void mouseExited(MouseEvent e) {
		vcp.setCursor(Cursor.getDefaultCursor());
	}

	// ------------------------------------------------------------------
	// keyboard
	// ------------------------------------------------------------------

	public void keyPressed(KeyEvent e) {
		// Key events have no point. Controls get the member for the leading selection.
		if (dispatch(e, getControlledMember(vcp.getSelectionModel().getLeadingSelection()), null)) {
			e.consume();
			return;
		}
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
			return;
		// Arrow keys nudge only a selection that can move; otherwise they are left to the panel's
		// key bindings, such as turning the pages of a show.
		if (e.getKeyCode() >= KeyEvent.VK_LEFT && e.getKeyCode() <= KeyEvent.VK_DOWN && getTranslatableSelection().length == 0)
			return;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			vcp.nudge(SwingConstants.NORTH);
			break;
		case KeyEvent.VK_DOWN:
			vcp.nudge(SwingConstants.SOUTH);
			break;
		case KeyEvent.VK_LEFT:
			vcp.nudge(SwingConstants.WEST);
			break;
		case KeyEvent.VK_RIGHT:
			vcp.nudge(SwingConstants.EAST);
			break;
		case KeyEvent.VK_DELETE:
		case KeyEvent.VK_BACK_SPACE:
			// Does what the frame's Delete menu item (the item of the Delete key) does, and nothing
			// while that item is off: the frame asks the controls first, then removes the selection
			// as one undoable step, leaving a lone page in place.
			ApplicationFrame frame = vcp.getApplicationFrame();
			// A panel with no frame deletes its selection itself.
			if (frame == null) {
				vcp.deleteSelection();
				break;
			}
			if (isDeleteItemOn(frame.getJMenuBar()))
				frame.delete(true);
			break;
		default:
			// Any other key is not consumed and is left to other listeners.
			return;
		}
		e.consume();
	}

	/** Whether the menu bar's item of the Delete key, the Delete item, is on. */
	private static boolean isDeleteItemOn(JMenuBar bar) {
		KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// The first item with the Delete accelerator decides. If there is no such item, nothing is
		// deleted.
		for (int a = 0; bar != null && a < bar.getMenuCount(); a++) {
			JMenu menu = bar.getMenu(a);
			for (int b = 0; menu != null && b < menu.getItemCount(); b++) {
				JMenuItem item = menu.getItem(b);
				if (item != null && delete.equals(item.getAccelerator()))
					return item.isEnabled();
			}
		}
		return false;
	}

	public void keyReleased(KeyEvent e) {
		if (dispatch(e, getControlledMember(vcp.getSelectionModel().getLeadingSelection()), null))
			e.consume();
	}

	public void keyTyped(KeyEvent e) {
		if (dispatch(e, getControlledMember(vcp.getSelectionModel().getLeadingSelection()), null))
			e.consume();
	}
}
