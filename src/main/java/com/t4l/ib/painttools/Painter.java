package com.t4l.ib.painttools;

import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.event.MouseInputAdapter;

/**
 * A painting tool: listens to the mouse on the canvas panel while the panel is in one of its
 * modes, and paints on the target image, which is the selected image or else the page's main
 * image. Subclasses override the doMouse methods.
 */
public abstract class Painter extends MouseInputAdapter {

	/** How painted pixels combine with the image: laid over it, or taken out of it. */
	public enum PaintMethod {
		OVERLAY,
		ERASE
	}

	protected final ApplicationFrame frame;
	protected final ScrollablePreview.WorkspaceMode[] modes;

	public Painter(ApplicationFrame frame) {
		this(frame, new ScrollablePreview.WorkspaceMode[0]);
	}

	public Painter(ApplicationFrame frame, ScrollablePreview.WorkspaceMode[] modes) {
		this.frame = frame;
		this.modes = modes;
	}

	public VisualCanvasPanel getVCP() {
		return frame.getVisualCanvasPanel();
	}

	/**
	 * The image painted on: the selected image if one is selected, else the main image of the
	 * page.
	 */
	public VisualMember getTargetMember() {
		DocumentNode lead = frame.getSelectionModel().getLeadingSelection();
		if (lead instanceof VisualImage)
			return (VisualImage) lead;
		VisualCanvasPanel vcp = getVCP();
		VisualCanvas canvas = vcp == null ? null : vcp.getCanvas();
		// With no panel the canvas passed on is null.
		return Pixie.getMainImage(canvas);
	}

	/**
	 * A copy of the image's pixels, checked out of the image pool: the caller checks it back in
	 * with ImageUtilities.checkinImage.
	 */
	public static BufferedImage copyImage(VisualImage vi) {
		BufferedImage source = vi.getBufferedImage();
		BufferedImage copy = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(),
				BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = copy.createGraphics();
		// Src replaces every pixel of the copy rather than blending over what it held.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(source, 0, 0, null);
		g.dispose();
		return copy;
	}

	/** Maps a point of the panel to the pixels of the image. */
	protected Point2D toImage(VisualImage vi, MouseEvent e) {
		Point2D p = getVCP().transformToAbstract(new Point2D.Double(e.getX(), e.getY()));
		Rectangle2D b = vi.getBounds();
		BufferedImage bi = vi.getBufferedImage();
		// A zero size on the canvas counts as scale 1, to avoid dividing by zero. An image 200
		// pixels wide shown 100 units wide gives sx 2, so a point 10 units past its left edge is
		// pixel 20.
		double sx = b.getWidth() == 0 ? 1 : bi.getWidth() / b.getWidth();
		double sy = b.getHeight() == 0 ? 1 : bi.getHeight() / b.getHeight();
		return new Point2D.Double((p.getX() - b.getX()) * sx, (p.getY() - b.getY()) * sy);
	}

	/** Maps an area of the image's pixels to the canvas. */
	protected Rectangle2D toCanvas(VisualImage vi, Rectangle2D r) {
		Rectangle2D b = vi.getBounds();
		BufferedImage bi = vi.getBufferedImage();
		// The reverse of toImage; Math.max guards an image with no pixels.
		double sx = b.getWidth() / Math.max(1, bi.getWidth());
		double sy = b.getHeight() / Math.max(1, bi.getHeight());
		return new Rectangle2D.Double(b.getX() + r.getX() * sx, b.getY() + r.getY() * sy,
				r.getWidth() * sx, r.getHeight() * sy);
	}

	/**
	 * Ends a stroke that was shown straight on the image: the image gets the backup's pixels back
	 * and the backup is checked in; when the stroke changed the image, the painted pixels are then
	 * put in place by an undoable action.
	 */
	protected void commitStroke(VisualImage vi, BufferedImage backup, boolean changed) {
		// The painted pixels are copied first, since drawing the backup back overwrites them.
		BufferedImage painted = changed ? copyImage(vi) : null;
		Graphics2D g = vi.getBufferedImage().createGraphics();
		g.setComposite(AlphaComposite.Src);
		// The image goes back to its pixels from before the stroke, so the action starts from the
		// old image.
		g.drawImage(backup, 0, 0, null);
		g.dispose();
		ImageUtilities.checkinImage(backup);
		if (painted == null) {
			getVCP().repaint();
			return;
		}
		DocumentEditor docEditor = frame.getDocumentEditor();
		try {
			ReplaceImageAction action = new ReplaceImageAction(docEditor.getActionManager().newActionContext(), vi, painted);
			docEditor.getActionManager().perform(action);
			if (action.isUsingContrast())
				docEditor.getActionManager().waitForAction(action.getActionID());
		} catch (LockedException ex) {
			ex.printStackTrace();
			getVCP().repaint();
		} catch (NoChangeException ex) {
			// Nothing changed: the image stays restored, and is only repainted.
			getVCP().repaint();
		} finally {
			// The painted copy goes back to the pool on every path, even when perform throws.
			ImageUtilities.checkinImage(painted);
		}
	}

	/** Sets rendering hints: 0 for speed, 1 for antialiasing, 2 for antialiasing and quality. */
	public static void setQuality(Graphics2D g, int quality) {
		Object aa = quality > 0 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, quality > 1 ? RenderingHints.VALUE_RENDER_QUALITY
				: RenderingHints.VALUE_RENDER_SPEED);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, quality > 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	/** Whether the preferences ask for a cursor in the shape of the brush. */
	public boolean isAltCursor() {
		return PreferenceManager.roaming.getInt(ImageBlender.CURSORS_KEY, ImageBlender.CURSORS_STANDARD) == ImageBlender.CURSORS_BRUSH;
	}

	/** Shows the outline of the shape, at the canvas panel's zoom, as the cursor. */
	public void setCursor(Shape shape) {
		VisualCanvasPanel vcp = getVCP();
		if (vcp == null || shape == null)
			return;
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Rectangle2D b = shape.getBounds2D();
		double zoom = vcp.getZoom();
		// The 3 extra pixels leave room for the 2-pixel white line around the shape.
		int w = (int) Math.ceil(b.getWidth() * zoom) + 3;
		int h = (int) Math.ceil(b.getHeight() * zoom) + 3;
		Dimension best = toolkit.getBestCursorSize(w, h);
		// A zero size means the toolkit offers no custom cursor; the cursor is left as it is.
		if (best.width <= 0 || best.height <= 0)
			return;
		BufferedImage image = new BufferedImage(best.width, best.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		setQuality(g, 1);
		// Shrinks the shape to fit the size the toolkit allows, and never past the zoom. A 24-unit
		// shape at zoom 2 wants 51 pixels; a best size of 32 gives a scale of 29 / 24, about 1.2.
		double scale = Math.min(zoom, Math.min((best.width - 3) / Math.max(1, b.getWidth()),
				(best.height - 3) / Math.max(1, b.getHeight())));
		AffineTransform t = new AffineTransform();
		t.translate(best.width / 2.0, best.height / 2.0);
		t.scale(scale, scale);
		t.translate(-b.getCenterX(), -b.getCenterY());
		Shape outline = t.createTransformedShape(shape);
		// A white line under a black one, so the outline shows on dark and light pixels alike.
		g.setStroke(new BasicStroke(2));
		g.setColor(Color.white);
		g.draw(outline);
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.black);
		g.draw(outline);
		g.dispose();
		// The hot spot is the middle of the cursor, where the shape is centred.
		Cursor cursor = toolkit.createCustomCursor(image, new Point(best.width / 2, best.height / 2), "Brush");
		vcp.getContentPanel().setCursor(cursor);
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		doMousePressed(e);
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		doMouseReleased(e);
	}

	@Override
	public final void mouseDragged(MouseEvent e) {
		doMouseDragged(e);
	}

	@Override
	public final void mouseMoved(MouseEvent e) {
		doMouseMoved(e);
	}

	@Override
	public final void mouseEntered(MouseEvent e) {
		doMouseEntered(e);
	}

	@Override
	public final void mouseExited(MouseEvent e) {
		doMouseExited(e);
	}

	/** Ends any text editing on the canvas before painting starts. */
	protected void doMousePressed(MouseEvent e) {
		frame.setTextBoxEditing(frame.getSelectionModel().getSelection(), false);
	}

	protected void doMouseReleased(MouseEvent e) {
		doMouseMoved(e);
	}

	protected void doMouseDragged(MouseEvent e) {
		doMouseMoved(e);
	}

	/** Keeps the panel's cursor up to date while the mouse moves over it. */
	protected void doMouseMoved(MouseEvent e) {
		VisualCanvasPanel vcp = getVCP();
		// With the brush cursor chosen, the cursor is left as it is here.
		if (vcp != null && !isAltCursor())
			vcp.getContentPanel().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	protected void doMouseEntered(MouseEvent e) {
		doMouseMoved(e);
	}

	protected void doMouseExited(MouseEvent e) {
		VisualCanvasPanel vcp = getVCP();
		if (vcp != null)
			vcp.getContentPanel().setCursor(Cursor.getDefaultCursor());
	}
}
