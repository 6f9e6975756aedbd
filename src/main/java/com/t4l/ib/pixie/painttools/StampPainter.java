package com.t4l.ib.pixie.painttools;

import com.t4l.ib.painttools.PathPainter;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.ib.pixie.editors.stamp.LoadableResource;
import com.t4l.ib.pixie.editors.stamp.Stamp;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

/**
 * The spray tool of Pixie: lays copies of the chosen stamp along the path of the mouse on the main
 * image. Each canvas panel keeps its own stamp and stamp size (the size on screen; on the image
 * it follows the zoom). A stamp may vary in size, turn at random, and be filled with the paint
 * color. While the tool is in use, an outline shows where the next stamp will go.
 */
public class StampPainter extends PathPainter implements KeyListener {

	/**
	 * Each canvas panel holds its own stamp and size as client properties under these keys.
	 */
	private static final String STAMP_KEY = "StampPainter.stamp";
	private static final String STAMP_SIZE_KEY = "StampPainter.stampScreenSize";
	/**
	 * The screen size used when a panel has none set.
	 */
	private static final Dimension DEFAULT_SIZE = new Dimension(64, 64);

	public static Stamp getStamp(VisualCanvasPanel vcp) {
		return vcp == null ? null : (Stamp) vcp.getClientProperty(STAMP_KEY);
	}

	public static void setStamp(VisualCanvasPanel vcp, Stamp stamp) {
		if (vcp != null)
			vcp.putClientProperty(STAMP_KEY, stamp);
	}

	public static Dimension getStampScreenSize(VisualCanvasPanel vcp) {
		Dimension d = vcp == null ? null : (Dimension) vcp.getClientProperty(STAMP_SIZE_KEY);
		// Never null: a panel without a size, or no panel at all, gives 64 by 64.
		return d == null ? DEFAULT_SIZE : d;
	}

	public static void setStampScreenSize(VisualCanvasPanel vcp, Dimension size) {
		if (vcp != null)
			vcp.putClientProperty(STAMP_SIZE_KEY, size);
	}

	final PixiePreview preview;
	final Random random = new Random();
	final StampControls controls;
	/**
	 * The stamp whose picture stampImage holds; its file is read once, then the picture is reused.
	 */
	private Stamp imageStamp;
	private BufferedImage stampImage;
	private Point2D mouse;

	public StampPainter(PixieFrame frame, PixiePreview preview) {
		super(frame, new ScrollablePreview.WorkspaceMode[] { PixiePreview.STAMP_MODE });
		this.preview = preview;
		this.controls = new StampControls(preview);
	}

	/** Shows the outline of the next stamp on the canvas panel. */
	public VisualComponentControls getVisualComponentControls() {
		return controls;
	}

	/** The picture of the chosen stamp, read once from its loaded file; null until it has loaded. */
	private BufferedImage getStampImage() {
		Stamp stamp = getStamp(preview);
		if (stamp == null || stamp.getStatus() != LoadableResource.Status.LOADED)
			return null;
		// Compared by identity. Choosing another stamp reads its file again; a file that fails to
		// read leaves stampImage null until another stamp is chosen.
		if (stamp != imageStamp) {
			imageStamp = stamp;
			File f = stamp.getFile();
			stampImage = f == null ? null : ImageUtilities.createBufferedImage(f);
		}
		return stampImage;
	}

	/** The stamp size in image pixels: the size on screen at the panel's zoom. */
	private double getStampWidth() {
		double zoom = preview.getZoom();
		// For example, 64 screen pixels at zoom 2 is 32 image pixels; a zoom of 0 or less counts
		// as 1.
		return getStampScreenSize(preview).width / (zoom <= 0 ? 1 : zoom);
	}

	@Override
	public double getSpacing() {
		Stamp stamp = getStamp(preview);
		double width = getStampWidth();
		// A stamp's distance is a multiple of its width: 0.5 at width 32 puts stamps 16 pixels
		// apart. The spacing is never below 1 pixel.
		if (stamp != null && stamp.getDistance() > 0)
			return Math.max(1, stamp.getDistance() * width);
		return Math.max(1, width);
	}

	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage image, double dx, double dy, float pressure) {
		BufferedImage s = getStampImage();
		// Nothing is painted until the stamp has loaded; the method returns null, as it does when
		// nothing lands on the image.
		if (s == null)
			return null;
		Stamp stamp = getStamp(preview);
		double width = getStampWidth();
		// Between 0.6 and 1.4 times the width, so 32 becomes anything from 19.2 to 44.8.
		if (stamp.isVariableSize())
			width *= 0.6 + 0.8 * random.nextDouble();
		// Fits the stamp's longer side to width.
		double scale = width / Math.max(s.getWidth(), s.getHeight());
		// The steps apply last to first: the stamp is centered on the origin, scaled, turned, then
		// moved to x, y.
		AffineTransform t = new AffineTransform();
		t.translate(x, y);
		if (stamp.isRotated())
			t.rotate(random.nextDouble() * 2 * Math.PI);
		t.scale(scale, scale);
		t.translate(-s.getWidth() / 2.0, -s.getHeight() / 2.0);

		BufferedImage drawn = s;
		if (stamp.isFilled()) {
			// the stamp takes the paint color, keeping its own transparency
			drawn = new BufferedImage(s.getWidth(), s.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = drawn.createGraphics();
			g.drawImage(s, 0, 0, null);
			// SrcAtop lets the fill through only where the stamp already has pixels, at their
			// alpha.
			g.setComposite(AlphaComposite.SrcAtop);
			Paint paint = PaintObservable.get(frame).getPaint();
			// With no paint set, filled stamps are black.
			g.setPaint(paint == null ? Color.black : paint);
			g.fillRect(0, 0, s.getWidth(), s.getHeight());
			g.dispose();
		}
		Graphics2D g = image.createGraphics();
		setQuality(g, 2);
		g.drawImage(drawn, t, null);
		g.dispose();
		// The bounds of the whole stamp on the image, including any turn; null when it lands
		// wholly outside.
		Rectangle2D r = t.createTransformedShape(new Rectangle2D.Double(0, 0, s.getWidth(), s.getHeight())).getBounds2D();
		return r.intersects(0, 0, image.getWidth(), image.getHeight()) ? r : null;
	}

	@Override
	protected void doMouseMoved(MouseEvent e) {
		super.doMouseMoved(e);
		// Kept in image coordinates, so the outline follows zoom and scrolling.
		mouse = preview.transformToAbstract(new Point2D.Double(e.getX(), e.getY()));
		preview.repaint();
	}

	@Override
	protected void doMouseExited(MouseEvent e) {
		super.doMouseExited(e);
		// Leaving the panel hides the outline.
		mouse = null;
		preview.repaint();
	}

	/** Escape puts the panel back in its pointer mode. */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			preview.setMode(ScrollablePreview.DEFAULT_MODE);
	}

	public void keyReleased(KeyEvent e) {
		// A release is handled as if typed, so an Escape release is consumed.
		keyTyped(e);
	}

	public void keyTyped(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			e.consume();
	}

	/** Draws the square where the next stamp will land, under the mouse. */
	class StampControls extends VisualComponentControls {
		StampControls(VisualCanvasPanel vcp) {
			super(vcp, vcp.getDocumentEditor());
		}

		public boolean contains(VisualComponent c, Point2D p) {
			return false;
		}

		public void eventWasConsumed(AWTEvent e) {
			// An event handled elsewhere hides the outline until the mouse moves again.
			mouse = null;
		}

		public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
			// No outline is drawn off the stamp tool, outside the panel, or before the stamp has
			// loaded.
			if (mouse == null || preview.getMode() != PixiePreview.STAMP_MODE || getStampImage() == null)
				return false;
			Dimension size = getStampScreenSize(preview);
			// The mouse point goes from image to screen through both transforms; the identity
			// transform that follows draws the square in screen pixels.
			Point2D p = screenTransform.transform(abstractTransform.transform(mouse, null), null);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setTransform(new AffineTransform());
			g2.setColor(new Color(0, 0, 0, 90));
			// Centered on the mouse, at the stamp's screen size, whatever size or turn the next
			// stamp gets.
			g2.drawRect((int) (p.getX() - size.width / 2), (int) (p.getY() - size.height / 2), size.width, size.height);
			g2.dispose();
			return false;
		}

		public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
			return false;
		}
	}
}
