package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.MarqueeCreateSelectionAction;
import com.t4l.visual.action.MarqueeCropCanvasAction;
import com.t4l.visual.action.MarqueeDeleteSelectionAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The marquee tool: dragging over a picture draws a rectangle that becomes the picture's
 * selection when the mouse is released (or, while cropping, the canvas is cropped to the
 * selection). Dragging inside the selection moves its pixels; Escape drops the selection. Each
 * change is an undoable action.
 */
public class PixieMarqueeListener extends VisualComponentControls implements MarqueeListener {

	/**
	 * Keys other than Escape are handed on to this listener; it may be null, and then they are
	 * dropped.
	 */
	final NormalVCPListener normalListener;

	/** The picture the marquee works on. */
	public VisualImage parentImage;

	/**
	 * When true, a committed marquee also crops the canvas to the selection it made.
	 */
	boolean cropping = false;

	boolean pasteInMarqueeMode = false;

	/**
	 * Where the press that began the marquee landed, in canvas coordinates; null when no marquee
	 * is being drawn, including while pixels are dragged.
	 */
	Point2D start;

	/**
	 * The marquee so far, already clipped to the canvas; null until the first drag after a press.
	 */
	Rectangle2D marquee;

	/** Where the selected pixels were last moved to while they are dragged, else null. */
	Point2D moveFrom;

	/** The press that started dragging the selected pixels, so the drag undoes as one step. */
	Object moveKey;

	/** The last step of moving the selected pixels, which is done before the next step is made. */
	String moveStepID;

	public PixieMarqueeListener(VisualCanvasPanel vcp, NormalVCPListener normalListener) {
		super(vcp, vcp.getDocumentEditor());
		this.normalListener = normalListener;
	}

	public void setCropping(boolean b) {
		cropping = b;
	}

	public void setPasteInMarqueeMode(boolean b) {
		pasteInMarqueeMode = b;
	}

	/** The picture to select on: the one selected (or the one holding the selected selection). */
	private VisualImage findImage() {
		// The leading selection wins; the last picture used is only a fallback, and only while it
		// is still in the document.
		DocumentNode leading = vcp.getSelectionModel().getLeadingSelection();
		if (leading instanceof ImageSelection && leading.getParent() instanceof VisualImage)
			return (VisualImage) leading.getParent();
		if (leading instanceof VisualImage)
			return (VisualImage) leading;
		if (parentImage != null && parentImage.getParent() != null)
			return parentImage;
		return null;
	}

	/**
	 * The selection's shape where its pixels are now: moving them moves the selection's bounds,
	 * while its shape stays where the marquee was drawn.
	 */
	private static Shape getMovedShape(ImageSelection is) {
		Rectangle2D drawn = is.getUntransformedBounds();
		Rectangle2D now = is.getBounds();
		// For example, a selection drawn at x 10 whose pixels now sit at x 25 has its shape
		// shifted 15 right.
		return AffineTransform.getTranslateInstance(now.getX() - drawn.getX(), now.getY() - drawn.getY())
				.createTransformedShape(is.getShape());
	}

	public boolean hasSelection() {
		VisualImage image = findImage();
		if (image == null)
			return false;
		ImageSelection is = ImageSelection.getImageSelection(image);
		return is != null && is.hasShape();
	}

	public boolean unselect() {
		VisualImage image = findImage();
		if (image == null || !hasSelection())
			return false;
		// An empty rectangle as the new selection drops the old one, so dropping it is undoable
		// too.
		return perform(context -> new MarqueeCreateSelectionAction(context, image, new Rectangle2D.Double()));
	}

	/** Selects the whole picture, in marquee mode. */
	public boolean selectAll() {
		VisualImage image = findImage();
		VisualCanvas canvas = vcp.getCanvas();
		if (vcp.getMode() != VisualCanvasPanel.MARQUEE_MODE || image == null || canvas == null)
			return false;
		parentImage = image;
		return perform(context -> new MarqueeCreateSelectionAction(context, image, canvas.getBounds()));
	}

	/** Clears the selected pixels, in marquee mode. */
	public boolean deleteSelection() {
		VisualImage image = findImage();
		// hasSelection is false when there is no picture, so image is never null below.
		if (vcp.getMode() != VisualCanvasPanel.MARQUEE_MODE || !hasSelection())
			return false;
		return perform(context -> new MarqueeDeleteSelectionAction(context, image));
	}

	/** Makes an action in the context given. */
	private interface ActionMaker {
		Action make(Action.InitiatingActionContext context) throws Exception;
	}

	/** Performs the action made; false (the error logged) when it can't be made or performed. */
	private boolean perform(ActionMaker maker) {
		try {
			ActionManager manager = docEditor.getActionManager();
			manager.perform(maker.make(manager.newActionContext()));
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Ends the marquee being drawn; when apply is true a marquee of some size is made the
	 * selection (or crops the canvas while cropping), otherwise it is dropped.
	 */
	public void commitChanges(boolean apply) {
		// The marquee is cleared and repainted even when it is dropped, so nothing stays drawn.
		Rectangle2D r = marquee;
		marquee = null;
		start = null;
		vcp.repaint();
		// A press without a drag leaves r null. A marquee wholly off the canvas clips to a
		// negative size, which this also refuses.
		if (!apply || r == null || r.getWidth() < 1 || r.getHeight() < 1)
			return;
		VisualImage image = findImage();
		if (image == null)
			return;
		parentImage = image;
		try {
			ActionManager manager = docEditor.getActionManager();
			manager.perform(new MarqueeCreateSelectionAction(manager.newActionContext(), image, r));
			if (cropping) {
				// The crop reads the selection the first action made, so that action must be done
				// first.
				manager.waitForActionsToFinish();
				ImageSelection is = ImageSelection.getImageSelection(image);
				if (is != null)
					manager.perform(new MarqueeCropCanvasAction(manager.newActionContext(), is));
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	// ------------------------------------------------------------------
	// controls
	// ------------------------------------------------------------------

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
		// Another control took the press, so a marquee in progress is dropped.
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			commitChanges(false);
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// Only the pass for no component paints the marquee, once over everything.
		if (c != null)
			return false;
		// the marquee being drawn, else the selection's
		Shape s = marquee;
		if (s == null && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
			ImageSelection is = ImageSelection.getActiveImageSelection(findImage());
			if (is != null)
				s = getMovedShape(is);
		}
		if (s == null)
			return false;
		g.setTransform(screenTransform);
		Shape r = vcp.calculateTransform().createTransformedShape(s);
		// A solid white line under a dashed black one keeps the outline visible on light and dark
		// pixels.
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(1));
		g.draw(r);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0));
		g.draw(r);
		// Later painters expect the abstract transform back.
		g.setTransform(abstractTransform);
		return true;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	// ------------------------------------------------------------------
	// mouse and keys in marquee mode
	// ------------------------------------------------------------------

	public void mousePressed(MouseEvent e) {
		vcp.requestFocusInWindow();
		start = vcp.transformToAbstract(e.getPoint());
		marquee = null;
		moveFrom = null;
		// a press on the selected pixels drags them instead of starting a new marquee
		ImageSelection is = ImageSelection.getActiveImageSelection(findImage());
		if (is != null && getMovedShape(is).contains(start)) {
			moveFrom = start;
			// Every step of one drag carries the same key, so the drag undoes as one step.
			moveKey = new Long(e.getWhen());
			moveStepID = null;
			// With start null, the release does not commit a marquee.
			start = null;
		}
	}

	public void mouseDragged(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		if (moveFrom != null) {
			moveSelection(p);
			return;
		}
		if (start == null)
			return;
		VisualCanvas canvas = vcp.getCanvas();
		Rectangle2D r = new Rectangle2D.Double(Math.min(start.getX(), p.getX()), Math.min(start.getY(), p.getY()),
				Math.abs(p.getX() - start.getX()), Math.abs(p.getY() - start.getY()));
		if (canvas != null)
			Rectangle2D.intersect(r, canvas.getBounds(), r);
		marquee = r;
		vcp.repaint();
	}

	/** Moves the selected pixels by the mouse's move since where the last step left them. */
	private void moveSelection(Point2D p) {
		double dx = p.getX() - moveFrom.getX();
		double dy = p.getY() - moveFrom.getY();
		ImageSelection is = ImageSelection.getActiveImageSelection(findImage());
		// A drag that has not moved makes no step.
		if (is == null || (dx == 0 && dy == 0))
			return;
		TranslateAction[] step = new TranslateAction[1];
		// The step is kept on the canvas from where the pixels are, so the last step has to be done
		// first.
		boolean moved = perform(context -> {
			// The wait is inside the maker, so a failure there is logged and counts as not moved.
			docEditor.getActionManager().waitForAction(moveStepID);
			return step[0] = new TranslateAction(context, new DocumentNode[] { is }, dx, dy, moveKey);
		});
		if (!moved) {
			// After a failure the rest of the drag does nothing: start is also null, so no marquee
			// is drawn either.
			moveFrom = null;
			return;
		}
		moveStepID = step[0].getActionID();
		// The next step starts from where this one moved the pixels to, which the action may have
		// rounded to whole pixels or kept on the canvas.
		moveFrom = new Point2D.Double(moveFrom.getX() + step[0].getDX(), moveFrom.getY() + step[0].getDY());
	}

	public void mouseReleased(MouseEvent e) {
		if (moveFrom != null) {
			moveFrom = null;
			try {
				// Ends the buffered steps of this drag, so the next drag is a separate undo step.
				docEditor.getActionManager().flushBufferedAction();
			} catch (Exception ex) {
				ErrorManager.println(ex);
			}
		} else if (start != null)
			commitChanges(true);
	}

	public void mouseClicked(MouseEvent e) {
		// A single click drops the selection; a double click does not.
		if (e.getClickCount() == 1 && marquee == null)
			unselect();
	}

	public void mouseMoved(MouseEvent e) {
		vcp.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
	}

	public void mouseEntered(MouseEvent e) {
		vcp.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
	}

	public void mouseExited(MouseEvent e) {
		vcp.setCursor(java.awt.Cursor.getDefaultCursor());
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Escape first drops a marquee in progress and only then the selection; it is consumed
			// so the normal listener never sees it.
			if (marquee != null)
				commitChanges(false);
			else
				unselect();
			e.consume();
		} else if (normalListener != null) {
			normalListener.keyPressed(e);
		}
	}

	public void keyReleased(KeyEvent e) {
		if (normalListener != null)
			normalListener.keyReleased(e);
	}

	public void keyTyped(KeyEvent e) {
		if (normalListener != null)
			normalListener.keyTyped(e);
	}
}
