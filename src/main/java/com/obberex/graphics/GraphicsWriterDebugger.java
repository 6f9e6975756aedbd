/*
 * Logs the painting of a frame: installDebugHotkey registers a key dispatcher that calls dump, and
 * dump paints the frame into an offscreen ARGB image through this wrapper. The overridden fill,
 * draw, drawImage and drawString methods log each call with the current transform and clip, then
 * hand it to the superclass. Because logging comes first, a shape the superclass then skips for
 * lying outside the clip still shows up in the log. Graphics made by create share one counter
 * array with the graphics they came from, so the total that dump prints covers them all.
 */
package com.obberex.graphics;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.SwingUtilities;

/**
 * A rendering debugger: a hot key repaints a frame through a Graphics2D that prints every
 * fill, draw, image and text call (with its transform) to System.err.
 */
public class GraphicsWriterDebugger extends OptimizedGraphics2D {
	private int calls = 0;

	/**
	 * A one-element array shared by reference between this graphics and every graphics made from
	 * it by create.
	 */
	private final int[] total;

	private GraphicsWriterDebugger(Graphics2D g, int[] total) {
		super(g);
		this.total = total;
	}

	/** While the frame is the focused window, pressing the key dumps how the frame paints. */
	public static void installDebugHotkey(final Frame frame, final int keyCode) {
		// The dispatcher sees key events from the whole application. Returning false passes every
		// other key on untouched; returning true consumes the hot key.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != keyCode)
				return false;
			Window w = SwingUtilities.getWindowAncestor(e.getComponent());
			// The key counts only when its source is the frame or lies inside it; a press in any
			// other window is passed on.
			if (w != frame && e.getComponent() != frame)
				return false;
			dump(frame);
			return true;
		});
	}

	/** Paints the frame into an image through a logging graphics and prints each call. */
	public static void dump(Frame frame) {
		// Each side is raised to 1, because BufferedImage does not accept a zero size, which a
		// frame that has not yet been laid out can have.
		int w = Math.max(1, frame.getWidth()), h = Math.max(1, frame.getHeight());
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		int[] total = new int[1];
		GraphicsWriterDebugger d = new GraphicsWriterDebugger(g, total);
		long t = System.currentTimeMillis();
		System.err.println("GraphicsWriterDebugger: painting \"" + frame.getTitle() + "\" (" + w + "x" + h + ")");
		// paintAll paints the frame and its child components. Graphics that they make through
		// create are wrappers too, so their calls are also logged and counted.
		frame.paintAll(d);
		// This also disposes the image's graphics, which the wrapper owns.
		d.dispose();
		System.err.println("GraphicsWriterDebugger: " + total[0] + " calls in " + (System.currentTimeMillis() - t) + " ms");
	}

	private void log(String s) {
		total[0]++;
		calls++;
		// The transform and the clip are read from the wrapped graphics at the moment of the call,
		// so they show the state the call is drawn with; "none" means there is no clip.
		System.err.println("  " + s + " transform=" + toString(g.getTransform()) + " clip="
				+ (g.getClipBounds() == null ? "none" : g.getClipBounds().toString()));
	}

	private static String toString(AffineTransform t) {
		return "[" + t.getScaleX() + ", " + t.getShearX() + ", " + t.getTranslateX() + "; " + t.getShearY() + ", "
				+ t.getScaleY() + ", " + t.getTranslateY() + "]";
	}

	public java.awt.Graphics create() {
		// Passes the same total array, so the calls of child graphics add to the count that dump
		// prints.
		return new GraphicsWriterDebugger((Graphics2D) g.create(), total);
	}

	public void fill(Shape s) {
		log("fill " + s.getBounds2D() + " paint=" + g.getPaint());
		super.fill(s);
	}

	public void draw(Shape s) {
		log("draw " + s.getBounds2D() + " stroke=" + g.getStroke());
		super.draw(s);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver o) {
		log("drawImage " + img + " at " + x + "," + y);
		return super.drawImage(img, x, y, o);
	}

	public boolean drawImage(Image img, AffineTransform t, ImageObserver o) {
		log("drawImage " + img + " with " + toString(t));
		return super.drawImage(img, t, o);
	}

	public void drawString(String s, float x, float y) {
		log("drawString \"" + s + "\" at " + x + "," + y);
		super.drawString(s, x, y);
	}

	public void drawString(String s, int x, int y) {
		log("drawString \"" + s + "\" at " + x + "," + y);
		super.drawString(s, x, y);
	}
}
