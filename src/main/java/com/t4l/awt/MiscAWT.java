package com.t4l.awt;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/** Static helpers for AWT/Swing geometry, painting, threads and image caching. */
public class MiscAWT {

	/* ---------------- threads ---------------- */

	/** Runs r on the event dispatch thread; if wait is true, returns only after it ran. */
	public static void runInEventDispatchThread(boolean wait, Runnable r) {
		// Exceptions thrown by r while waiting are printed, not passed on.
		runInEventDispatchThread(wait, false, r);
	}

	/**
	 * Runs r on the event dispatch thread. If already on that thread, r runs at once.
	 * @param wait whether to block until r finished.
	 * @param rethrow whether an exception thrown by r while waiting is passed on to the caller
	 * (otherwise it is printed).
	 */
	public static void runInEventDispatchThread(boolean wait, boolean rethrow, Runnable r) {
		// On the event thread r runs at once whatever wait says, since invokeAndWait can't be
		// called from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else if (!wait) {
			// Queued; this returns before r runs.
			SwingUtilities.invokeLater(r);
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns; r may still run later.
				Thread.currentThread().interrupt();
			} catch (java.lang.reflect.InvocationTargetException e) {
				// The cause is what r itself threw.
				Throwable t = e.getCause();
				// Unchecked throwables are passed on as they are; anything else is wrapped in a
				// RuntimeException.
				if (rethrow) {
					if (t instanceof RuntimeException)
						throw (RuntimeException) t;
					if (t instanceof Error)
						throw (Error) t;
					throw new RuntimeException(t);
				}
				// Without rethrow the caller goes on as if r had finished normally.
				t.printStackTrace();
			}
		}
	}

	/** Runs r on a thread other than the event dispatch thread; if wait is true, returns after it ran. */
	public static void runOffEventDispatchThread(boolean wait, Runnable r) {
		runOffEventDispatchThread(false, wait, r);
	}

	/**
	 * Runs r on a thread other than the event dispatch thread.
	 * @param newThread whether r gets a new thread even when the caller is not the event dispatch
	 * thread (otherwise it then runs at once in the caller's thread).
	 * @param wait whether to return only after r ran.
	 */
	public static void runOffEventDispatchThread(boolean newThread, boolean wait, Runnable r) {
		// Off the event thread and without newThread, r runs here and has always finished on
		// return, whatever wait says.
		if (!newThread && !SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		// With wait true on the event thread, join blocks that thread until r ends, so r must not
		// wait for the event thread.
		Thread t = new Thread(r, "MiscAWT.runOffEventDispatchThread");
		t.start();
		if (wait) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// An interrupted join returns early with r still running; the interrupt flag is
				// restored.
				Thread.currentThread().interrupt();
			}
		}
	}

	/* ---------------- components ---------------- */

	/** Enables or disables c and everything inside it. */
	public static void setEnabled(Component c, boolean b) {
		setEnabled(c, b, null);
	}

	/** Enables or disables c and everything inside it, except the components listed in exceptions. */
	public static void setEnabled(Component c, boolean b, Component[] exceptions) {
		if (exceptions != null) {
			for (int a = 0; a < exceptions.length; a++) {
				// Compared by identity; an excepted component's children are left alone too.
				if (exceptions[a] == c)
					return;
			}
		}
		c.setEnabled(b);
		// A JMenu's items are in its popup, not its own components, so menus are walked through
		// getMenuComponents.
		Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents()
				: (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
		for (int a = 0; a < children.length; a++) {
			setEnabled(children[a], b, exceptions);
		}
	}

	/** Enables the items of the menu (and its submenus) that use the given action. */
	public static void setEnabled(JMenu menu, Action action, boolean b) {
		// The action changes as well, and with it every other control that uses it.
		if (action != null)
			action.setEnabled(b);
		JMenuItem[] items = getItems(menu, action);
		for (int a = 0; a < items.length; a++)
			items[a].setEnabled(b);
	}

	/** Shows or hides the items of the menu (and its submenus) that use the given action. */
	public static void setVisible(JMenu menu, Action action, boolean b) {
		JMenuItem[] items = getItems(menu, action);
		for (int a = 0; a < items.length; a++)
			items[a].setVisible(b);
	}

	/** Adds the listener to every item of the menu and its submenus. */
	public static void addActionListener(JMenu menu, ActionListener l) {
		JMenuItem[] items = getItems(menu, null);
		for (int a = 0; a < items.length; a++)
			items[a].addActionListener(l);
	}

	/**
	 * Items of the menu and its submenus that use the action, or all items if it is null; submenus
	 * themselves are not listed.
	 */
	private static JMenuItem[] getItems(JMenu menu, Action action) {
		ArrayList<JMenuItem> list = new ArrayList<JMenuItem>();
		collectItems(menu, action, list);
		return list.toArray(new JMenuItem[list.size()]);
	}

	private static void collectItems(JMenu menu, Action action, ArrayList<JMenuItem> list) {
		if (menu == null)
			return;
		for (int a = 0; a < menu.getItemCount(); a++) {
			JMenuItem item = menu.getItem(a);
			// getItem gives null for entries that are not menu items, such as separators.
			if (item == null)
				continue;
			if (item instanceof JMenu) {
				collectItems((JMenu) item, action, list);
			} else if (action == null || item.getAction() == action) {
				list.add(item);
			}
		}
	}

	/** Gives all the buttons found in (or under) the components the same, largest, preferred size. */
	public static void equalizeButtons(JComponent[] c) {
		ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();
		for (int a = 0; c != null && a < c.length; a++)
			collectButtons(c[a], buttons);
		int w = 0, h = 0;
		for (AbstractButton b : buttons) {
			// Cleared first so a size set by an earlier call doesn't count as the natural size.
			b.setPreferredSize(null);
			Dimension d = b.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		for (AbstractButton b : buttons) {
			// The minimum is set too, so layouts that shrink to minimum sizes keep the buttons
			// equal.
			b.setPreferredSize(new Dimension(w, h));
			b.setMinimumSize(new Dimension(w, h));
		}
	}

	private static void collectButtons(Component c, ArrayList<AbstractButton> list) {
		// A button is not searched inside, so buttons within buttons are not found.
		if (c instanceof AbstractButton) {
			list.add((AbstractButton) c);
		} else if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int a = 0; a < children.length; a++)
				collectButtons(children[a], list);
		}
	}

	/** Sets the background of the panel and of every panel nested in it. */
	public static void tintPanel(Container c, Color color) {
		c.setBackground(color);
		Component[] children = c.getComponents();
		for (int a = 0; a < children.length; a++) {
			// Only JPanels are tinted and descended into; other containers and what they hold keep
			// their background.
			if (children[a] instanceof JPanel)
				tintPanel((JPanel) children[a], color);
		}
	}

	/**
	 * Changes the font size of c.
	 * @param size the new size; a negative value uses the dialog font size.
	 * @param recursive whether the components inside c change too.
	 */
	public static void setFontSize(Component c, float size, boolean recursive) {
		// Negative means the look and feel's label font size; nested calls get the resolved size.
		if (size < 0)
			size = getDialogFontSize();
		Font f = c.getFont();
		if (f != null)
			c.setFont(f.deriveFont(size));
		if (recursive && c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int a = 0; a < children.length; a++)
				setFontSize(children[a], size, true);
		}
	}

	/** The size of the look and feel's dialog font. */
	public static float getDialogFontSize() {
		Font f = UIManager.getFont("Label.font");
		// 12 when the look and feel has no Label.font.
		if (f == null)
			return 12;
		return f.getSize2D();
	}

	public static Frame getFrameAncestor(Component c) {
		// Walks up the parents; null if c is in no Frame.
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		return (Frame) c;
	}

	/** The UIManager color for key, or defaultColor if there is none. */
	public static Color getColor(String key, Color defaultColor) {
		Color c = UIManager.getColor(key);
		return c == null ? defaultColor : c;
	}

	/** c, or defaultColor if c is null. */
	public static Color getColor(Color c, Color defaultColor) {
		return c == null ? defaultColor : c;
	}

	/** The panel background, slightly darkened. */
	public static Color getDarkenedBackgroundColor() {
		Color c = getColor("Panel.background", Color.lightGray);
		// 10% of the way to black; e.g. a channel of 200 becomes 180.
		return blendColors(c, Color.black, .1f);
	}

	/** Mixes two colors: f=0 gives c1, f=1 gives c2. */
	public static Color blendColors(Color c1, Color c2, float f) {
		if (f < 0)
			f = 0;
		if (f > 1)
			f = 1;
		// Each channel, alpha included, mixes linearly and rounds; e.g. 0 and 255 at f = .1 give
		// 26.
		return new Color((int) (c1.getRed() * (1 - f) + c2.getRed() * f + .5f),
				(int) (c1.getGreen() * (1 - f) + c2.getGreen() * f + .5f),
				(int) (c1.getBlue() * (1 - f) + c2.getBlue() * f + .5f),
				(int) (c1.getAlpha() * (1 - f) + c2.getAlpha() * f + .5f));
	}

	/** The 6-digit hexadecimal form of the color (without a leading '#'). */
	public static String RGBtoHex(Color c) {
		// Alpha is masked off and leading zeros padded; e.g. pure blue gives 0000FF.
		String s = Integer.toHexString(c.getRGB() & 0xffffff).toUpperCase();
		while (s.length() < 6)
			s = "0" + s;
		return s;
	}

	/** The color of the screen pixel at (x, y), or null if the screen can't be read. */
	public static Color getScreenPixelColor(int x, int y) {
		try {
			// A Robot is made for each call; AWTException or SecurityException means the screen
			// can't be read, giving null.
			return new Robot().getPixelColor(x, y);
		} catch (AWTException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	public static ImageIcon getDisabledIcon(ImageIcon icon) {
		return new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
	}

	public static RenderingHints getQualityHints() {
		RenderingHints h = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		h.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return h;
	}

	/**
	 * One kit shared by every caller, made on first use.
	 */
	private static RTFEditorKit rtfKit;

	/**
	 * Synchronized so only one kit is ever made.
	 */
	public static synchronized RTFEditorKit getRTFEditorKit() {
		if (rtfKit == null)
			rtfKit = new RTFEditorKit();
		return rtfKit;
	}

	/** A copy of the document, made by writing it out as RTF and reading it back. */
	public static DefaultStyledDocument clone(DefaultStyledDocument doc) {
		DefaultStyledDocument copy = new DefaultStyledDocument();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Writes the whole text, from offset 0 to the document's length.
			getRTFEditorKit().write(out, doc, 0, doc.getLength());
			// Read into the fresh document at offset 0.
			getRTFEditorKit().read(new ByteArrayInputStream(out.toByteArray()), copy, 0);
		} catch (Exception e) {
			// IO and bad-location errors can't be handled here and are passed on unchecked.
			throw new RuntimeException(e);
		}
		return copy;
	}

	/** The plain text of a String, AttributedString or AttributedCharacterIterator. */
	public static String getString(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof String)
			return (String) obj;
		if (obj instanceof AttributedString)
			return getString(((AttributedString) obj).getIterator());
		if (obj instanceof AttributedCharacterIterator) {
			AttributedCharacterIterator i = (AttributedCharacterIterator) obj;
			StringBuffer sb = new StringBuffer();
			// This moves the caller's iterator to its end.
			for (char c = i.first(); c != AttributedCharacterIterator.DONE; c = i.next())
				sb.append(c);
			return sb.toString();
		}
		// Any other object falls back to its toString.
		return obj.toString();
	}

	/* ---------------- focus painting ---------------- */

	private static final Color FOCUS = new Color(100, 150, 230);

	public static void paintFocus(Graphics g, Rectangle r) {
		paintFocus((Graphics2D) g, r, FOCUS, false);
	}

	public static void paintFocus(Graphics2D g, Shape shape, boolean heavy) {
		paintFocus(g, shape, FOCUS, heavy);
	}

	/** Paints a soft focus ring around the shape; heavy rings are wider. */
	public static void paintFocus(Graphics2D g, Shape shape, Color color, boolean heavy) {
		// Drawn on a copy so the caller's color, stroke and hints stay as they were.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int layers = heavy ? 4 : 2;
		// Widest, faintest ring first, narrower, brighter ones on top; heavy gives widths 6, 4.5,
		// 3, 1.5 with alphas 51, 63, 85, 127.
		for (int a = layers; a >= 1; a--) {
			g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 255 / (a + 1)));
			g2.setStroke(new BasicStroke(a * 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.draw(shape);
		}
		g2.dispose();
	}

	public static void paintFocusFrame(Graphics g, Rectangle r) {
		paintFocus((Graphics2D) g, r, FOCUS, true);
	}

	public static void paintLightFrame(Graphics g, Rectangle r) {
		g.setColor(new Color(0, 0, 0, 40));
		// width - 1 and height - 1 keep the outline inside r.
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}

	/* ---------------- geometry ---------------- */

	/**
	 * The bounds of the objects together: HasBounds objects, shapes, or arrays of these; a Paintable
	 * without bounds covers its size from the origin.
	 */
	public static Rectangle2D getBounds(Object obj) {
		if (obj == null)
			return null;
		// Arrays are measured element by element, and may hold further arrays.
		if (obj instanceof Object[])
			return getBounds((Object[]) obj, null, false);
		if (obj instanceof HasBounds)
			return ((HasBounds) obj).getBounds();
		// Checked after HasBounds, so a Paintable that has bounds uses them.
		if (obj instanceof Paintable)
			return new Rectangle(0, 0, ((Paintable) obj).getWidth(), ((Paintable) obj).getHeight());
		// An empty shape makes this throw EmptyShapeException.
		if (obj instanceof Shape)
			return getBounds((Shape) obj, null, null);
		return null;
	}

	public static Rectangle2D getBounds(Object[] obj) {
		return getBounds(obj, null, false);
	}

	/**
	 * The union of the bounds of the objects, optionally transformed.
	 * @param integer whether the result is rounded outward to whole pixels.
	 */
	public static Rectangle2D getBounds(Object[] obj, AffineTransform t, boolean integer) {
		Rectangle2D sum = null;
		for (int a = 0; obj != null && a < obj.length; a++) {
			Rectangle2D r = getBounds(obj[a]);
			// Objects without bounds are skipped; if none has bounds the result is null.
			if (r == null)
				continue;
			// Transforms the bounding box, not the object, so under rotation the result can be
			// larger than the object's own transformed bounds.
			if (t != null)
				r = getBounds(r, t, null);
			// Cloned so adding to sum never changes an object's own bounds.
			if (sum == null)
				sum = (Rectangle2D) r.clone();
			else
				sum.add(r);
		}
		if (sum != null && integer)
			return round(sum, true);
		return sum;
	}

	/**
	 * The exact bounds of the shape after the transform (which may be null), stored in dest if it is
	 * not null.
	 * @throws EmptyShapeException if the shape has nothing but (at most) a moveTo.
	 */
	public static Rectangle2D getBounds(Shape s, AffineTransform t, Rectangle2D dest) {
		PathIterator i = s.getPathIterator(t);
		// The extremes start at opposite ends of the range so the first point replaces them.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		double[] c = new double[6];
		// The current point, where the next curve starts.
		double lastX = 0, lastY = 0;
		boolean any = false, drawn = false;
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			int n = 0;
			if (k == PathIterator.SEG_MOVETO || k == PathIterator.SEG_LINETO)
				n = 1;
			else if (k == PathIterator.SEG_QUADTO)
				n = 2;
			else if (k == PathIterator.SEG_CUBICTO)
				n = 3;
			if (k == PathIterator.SEG_QUADTO || k == PathIterator.SEG_CUBICTO) {
				// include the curve's extremes exactly by sampling finely
				for (int step = 1; step < 32; step++) {
					// Samples f = 1/32 to 31/32 along the curve; the control points themselves are
					// not added.
					double f = step / 32.0;
					double x, y;
					if (k == PathIterator.SEG_QUADTO) {
						// Quadratic Bezier from the current point through control c[0..1] to
						// c[2..3].
						x = (1 - f) * (1 - f) * lastX + 2 * f * (1 - f) * c[0] + f * f * c[2];
						y = (1 - f) * (1 - f) * lastY + 2 * f * (1 - f) * c[1] + f * f * c[3];
					} else {
						x = (1 - f) * (1 - f) * (1 - f) * lastX + 3 * f * (1 - f) * (1 - f) * c[0] + 3 * f * f * (1 - f) * c[2] + f * f * f * c[4];
						y = (1 - f) * (1 - f) * (1 - f) * lastY + 3 * f * (1 - f) * (1 - f) * c[1] + 3 * f * f * (1 - f) * c[3] + f * f * f * c[5];
					}
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
			if (n > 0) {
				// A moveTo alone doesn't count as drawing, so a path of only moveTos throws below.
				if (k != PathIterator.SEG_MOVETO)
					drawn = true;
				// The segment's end point is its last pair: c[0..1] for moves and lines, c[2..3]
				// for quads, c[4..5] for cubics.
				double x = c[2 * n - 2], y = c[2 * n - 1];
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
				lastX = x;
				lastY = y;
				any = true;
			}
			i.next();
		}
		// A close segment has n = 0 and adds no point.
		if (!any || !drawn)
			throw new EmptyShapeException();
		if (dest == null)
			dest = new Rectangle2D.Double();
		dest.setFrame(minX, minY, maxX - minX, maxY - minY);
		return dest;
	}

	/**
	 * The bounds of the shape after the transform.
	 * @throws EmptyShapeException if the shape has no segments (see getBounds(Shape, ...)).
	 */
	public static Rectangle2D getTransformedBounds(Shape s, AffineTransform t) {
		return getBounds(s, t, null);
	}

	/** Whether a contains b, allowing b to stick out by the tolerance. */
	public static boolean contains(Rectangle2D a, Rectangle2D b, float tolerance) {
		return b.getMinX() >= a.getMinX() - tolerance && b.getMinY() >= a.getMinY() - tolerance
				&& b.getMaxX() <= a.getMaxX() + tolerance && b.getMaxY() <= a.getMaxY() + tolerance;
	}

	public static Rectangle round(Rectangle2D r) {
		return round(r, false);
	}

	/**
	 * Rounds the rectangle to whole pixels.
	 * @param outward whether the result grows to cover every partly covered pixel, rather than
	 * rounding each edge to the nearest pixel.
	 */
	public static Rectangle round(Rectangle2D r, boolean outward) {
		if (outward) {
			// Outward: e.g. 0.6 to 3.4 gives 0 to 4, where rounding gives 1 to 3.
			int x1 = (int) Math.floor(r.getMinX());
			int y1 = (int) Math.floor(r.getMinY());
			int x2 = (int) Math.ceil(r.getMaxX());
			int y2 = (int) Math.ceil(r.getMaxY());
			return new Rectangle(x1, y1, x2 - x1, y2 - y1);
		}
		// Edges are rounded rather than the width, so rectangles that meet still meet.
		int x1 = (int) Math.round(r.getMinX());
		int y1 = (int) Math.round(r.getMinY());
		int x2 = (int) Math.round(r.getMaxX());
		int y2 = (int) Math.round(r.getMaxY());
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/** The largest size with the proportions of d that fits in max. */
	public static Dimension scaleInto(Dimension d, Dimension max) {
		// A source with no area gives 0 x 0; otherwise each side is at least 1.
		if (d.width <= 0 || d.height <= 0)
			return new Dimension(0, 0);
		// The tighter ratio wins; e.g. 400 x 200 into 100 x 100 gives k = 0.25 and 100 x 50.
		double k = Math.min(((double) max.width) / d.width, ((double) max.height) / d.height);
		return new Dimension(Math.max(1, (int) (d.width * k + .5)), Math.max(1, (int) (d.height * k + .5)));
	}

	/** Whether the shape encloses no area. */
	public static boolean isEmpty(Shape s) {
		if (s == null)
			return true;
		try {
			Rectangle2D r = getBounds(s, null, null);
			// Zero width or height counts as empty, so a straight horizontal or vertical line is
			// empty.
			return r.getWidth() <= 0 || r.getHeight() <= 0;
		} catch (EmptyShapeException e) {
			return true;
		}
	}

	/** Whether the shape is a rectangle whose sides are parallel to the axes. */
	public static boolean isRectangle(Shape s) {
		// Any Rectangle2D counts, whatever its size.
		if (s instanceof Rectangle2D)
			return true;
		PathIterator i = s.getPathIterator(null);
		double[] c = new double[6];
		ArrayList<double[]> pts = new ArrayList<double[]>();
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_QUADTO || k == PathIterator.SEG_CUBICTO)
				return false;
			// A second subpath means the shape is not a single rectangle.
			if (k == PathIterator.SEG_MOVETO && pts.size() > 0)
				return false;
			// The end point of each move and line is kept; a close adds nothing.
			if (k != PathIterator.SEG_CLOSE)
				pts.add(new double[] { c[0], c[1] });
			i.next();
		}
		// A closing line back to the start gives a fifth point equal to the first, which is
		// dropped.
		if (pts.size() == 5 && pts.get(0)[0] == pts.get(4)[0] && pts.get(0)[1] == pts.get(4)[1])
			pts.remove(4);
		if (pts.size() != 4)
			return false;
		for (int a = 0; a < 4; a++) {
			double[] p = pts.get(a), q = pts.get((a + 1) % 4);
			// Each side must keep x or y fixed, so it runs along an axis.
			if (p[0] != q[0] && p[1] != q[1])
				return false;
		}
		// Each corner must also be a corner of the bounding box.
		Rectangle2D r = getBounds(s, null, null);
		for (double[] p : pts) {
			if ((p[0] != r.getMinX() && p[0] != r.getMaxX()) || (p[1] != r.getMinY() && p[1] != r.getMaxY()))
				return false;
		}
		return true;
	}

	/** Moves dest onto the line through src at the given angle, keeping its distance along that line. */
	public static void snapPointToDirection(Point2D src, Point2D dest, double angle) {
		double ux = Math.cos(angle), uy = Math.sin(angle);
		// Signed length of dest - src along the direction; a negative d puts dest behind src.
		double d = (dest.getX() - src.getX()) * ux + (dest.getY() - src.getY()) * uy;
		dest.setLocation(src.getX() + d * ux, src.getY() + d * uy);
	}

	/** Moves p so that the direction from anchor to p is the nearest multiple of increment. */
	public static void snapPoint(Point2D anchor, Point2D p, double increment) {
		// atan2 is in radians from -pi to pi, so increment is in radians; e.g. pi / 4 snaps to
		// eight directions.
		double theta = Math.atan2(p.getY() - anchor.getY(), p.getX() - anchor.getX());
		theta = Math.round(theta / increment) * increment;
		// Keeps the projected length, so the point moves closer; e.g. 10 away at 30 degrees with
		// pi / 4 steps ends 9.66 away at 45 degrees.
		snapPointToDirection(anchor, p, theta);
	}

	public static Shape translate(Shape s, double dx, double dy) {
		if (s == null)
			return null;
		// Rectangles stay rectangles of their own class rather than becoming paths.
		if (s instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) ((Rectangle2D) s).clone();
			r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
			return r;
		}
		// Other shapes come back as a new transformed path.
		return AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(s);
	}

	public static Point2D translate(Point2D p, double dx, double dy) {
		// A clone, so p itself is not moved and its class is kept.
		Point2D q = (Point2D) p.clone();
		q.setLocation(p.getX() + dx, p.getY() + dy);
		return q;
	}

	public static Paint translate(Paint p, double dx, double dy) {
		return transform(p, AffineTransform.getTranslateInstance(dx, dy));
	}

	/** The paint as it looks after the transform; plain colors are returned unchanged. */
	public static Paint transform(Paint p, AffineTransform t) {
		// A color looks the same everywhere, so it needs no transform.
		if (p == null || p instanceof Color || t == null)
			return p;
		if (p instanceof TransformablePaint)
			return ((TransformablePaint) p).transform(t);
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			// Only the two end points move; colors and cycling are kept.
			return new GradientPaint(t.transform(g.getPoint1(), null), g.getColor1(), t.transform(g.getPoint2(), null),
					g.getColor2(), g.isCyclic());
		}
		if (p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint) p;
			// The new anchor is the box around the transformed anchor, so rotation and shear are
			// not kept.
			return new TexturePaint(tp.getImage(), getBounds(tp.getAnchorRect(), t, null));
		}
		// Any other paint comes back unchanged, ignoring the transform.
		return p;
	}

	/** Paints that know how to move/scale themselves for MiscAWT.transform(). */
	public static interface TransformablePaint extends Paint {
		public Paint transform(AffineTransform t);
	}

	/** A copy of a paint that has state of its own; immutable paints are returned as they are. */
	public static Paint clonePaint(Paint p) {
		// CachingTexturePaint has state of its own, so it is cloned; other paints are shared.
		if (p instanceof CachingTexturePaint)
			return (Paint) ((CachingTexturePaint) p).clone();
		return p;
	}

	/** The point mirrored left to right within the frame r. */
	public static Point2D flipHorizontal(Point2D p, Rectangle2D r) {
		// x mirrors to minX + maxX - x; e.g. in a frame from 0 to 100, x = 30 becomes 70.
		return new Point2D.Double(r.getMinX() + r.getMaxX() - p.getX(), p.getY());
	}

	/** The point mirrored top to bottom within the frame r. */
	public static Point2D flipVertical(Point2D p, Rectangle2D r) {
		return new Point2D.Double(p.getX(), r.getMinY() + r.getMaxY() - p.getY());
	}

	/** The rectangle mirrored left to right within the frame r. */
	public static Rectangle2D flipHorizontal(Rectangle2D anchor, Rectangle2D r) {
		if (anchor == null)
			return null;
		// The new left edge is the mirror of the old right edge, so the width stays positive.
		return new Rectangle2D.Double(r.getMinX() + r.getMaxX() - anchor.getMaxX(), anchor.getY(), anchor.getWidth(),
				anchor.getHeight());
	}

	/** The rectangle mirrored top to bottom within the frame r. */
	public static Rectangle2D flipVertical(Rectangle2D anchor, Rectangle2D r) {
		if (anchor == null)
			return null;
		return new Rectangle2D.Double(anchor.getX(), r.getMinY() + r.getMaxY() - anchor.getMaxY(), anchor.getWidth(),
				anchor.getHeight());
	}

	public static BufferedImage flipHorizontal(BufferedImage bi) {
		// x is scaled by -1 and shifted by the width so the image lands back at 0 to width.
		return flip(bi, new AffineTransform(-1, 0, 0, 1, bi.getWidth(), 0));
	}

	public static BufferedImage flipVertical(BufferedImage bi) {
		return flip(bi, new AffineTransform(1, 0, 0, -1, 0, bi.getHeight()));
	}

	private static BufferedImage flip(BufferedImage bi, AffineTransform t) {
		// The result is always ARGB, whatever bi's type.
		BufferedImage dest = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.drawImage(bi, t, null);
		g.dispose();
		return dest;
	}

	/* ---------------- shapes as text ---------------- */

	public static String toString(Shape s) {
		return toString(s, null);
	}

	/** The path of the shape (after the optional transform) as text that inputShape reads back. */
	public static String toString(Shape s, AffineTransform t) {
		PathIterator i = s.getPathIterator(t);
		StringBuffer sb = new StringBuffer();
		// The first token is the winding rule: e for even-odd, n for non-zero.
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "e" : "n");
		double[] c = new double[6];
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			int n = 0;
			switch (k) {
			case PathIterator.SEG_MOVETO:
				sb.append(" m");
				n = 2;
				break;
			case PathIterator.SEG_LINETO:
				sb.append(" l");
				n = 2;
				break;
			case PathIterator.SEG_QUADTO:
				sb.append(" q");
				n = 4;
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append(" c");
				n = 6;
				break;
			// Every other segment type is written as a close.
			default:
				sb.append(" z");
			}
			// Coordinates are written as float, so doubles lose precision going through text.
			for (int a = 0; a < n; a++)
				sb.append(' ').append((float) c[a]);
			i.next();
		}
		return sb.toString();
	}

	/** Reads a shape written by toString(Shape). */
	public static Shape inputShape(String s) {
		// Split on spaces only, as toString writes them.
		StringTokenizer st = new StringTokenizer(s, " ");
		GeneralPath p = new GeneralPath();
		while (st.hasMoreTokens()) {
			String k = st.nextToken();
			if (k.equals("e")) {
				p.setWindingRule(GeneralPath.WIND_EVEN_ODD);
			} else if (k.equals("n")) {
				p.setWindingRule(GeneralPath.WIND_NON_ZERO);
			} else if (k.equals("m")) {
				// Arguments are read left to right, so the first number is x and the second y.
				p.moveTo(f(st), f(st));
			} else if (k.equals("l")) {
				p.lineTo(f(st), f(st));
			} else if (k.equals("q")) {
				p.quadTo(f(st), f(st), f(st), f(st));
			} else if (k.equals("c")) {
				p.curveTo(f(st), f(st), f(st), f(st), f(st), f(st));
			} else if (k.equals("z")) {
				p.closePath();
			} else {
				// A missing number throws NoSuchElementException and a malformed one
				// NumberFormatException, before reaching here.
				throw new IllegalArgumentException("Unrecognized shape data \"" + k + "\" in \"" + s + "\"");
			}
		}
		return p;
	}

	private static float f(StringTokenizer st) {
		return Float.parseFloat(st.nextToken());
	}

	/* ---------------- painting objects into images ---------------- */

	/**
	 * Paints the objects (Paintables placed by their bounds) into an image covering their combined
	 * bounds.
	 * @param background the color behind the objects, or null for a transparent image.
	 * @param opaque whether the image has no alpha channel.
	 * @param highQuality whether quality rendering hints are used.
	 * @param antialias whether shapes and text are antialiased.
	 */
	public static BufferedImage paint(Object[] obj, Color background, boolean opaque, boolean highQuality,
			boolean antialias) {
		Rectangle2D bounds = getBounds(obj, null, false);
		// Rounded outward so partly covered pixels are included; with no bounds at all the image
		// is 1 x 1.
		Rectangle r = bounds == null ? new Rectangle(0, 0, 1, 1) : round(bounds, true);
		// BufferedImage needs a positive size, so empty bounds still give one pixel.
		if (r.width <= 0)
			r.width = 1;
		if (r.height <= 0)
			r.height = 1;
		BufferedImage bi = new BufferedImage(r.width, r.height,
				opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		if (highQuality)
			g.setRenderingHints(getQualityHints());
		if (antialias) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, r.width, r.height);
		} else if (opaque) {
			// With no background, an opaque image is filled white rather than left at its initial
			// black.
			g.setColor(Color.white);
			g.fillRect(0, 0, r.width, r.height);
		}
		// Moves the bounds' top-left corner to the image's 0,0.
		g.translate(-r.x, -r.y);
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof Paintable) {
				// Each Paintable gets its own Graphics so its changes don't reach the next object.
				Graphics2D g2 = (Graphics2D) g.create();
				((Paintable) obj[a]).paint(g2, false);
				g2.dispose();
			} else if (obj[a] instanceof Shape) {
				// Plain shapes are filled black; objects that are neither are skipped.
				g.setColor(Color.black);
				g.fill((Shape) obj[a]);
			}
		}
		g.dispose();
		return bi;
	}

	/* ---------------- image caching ---------------- */

	/** Writes the image to the file as PNG. */
	public static void cache(BufferedImage bi, File file) throws IOException {
		// Written beside the file and moved over it, so a painting that reads the file meanwhile
		// never finds it missing.
		File part = File.createTempFile(file.getName(), ".part", file.getAbsoluteFile().getParentFile());
		// ImageIO.write returns false when no PNG writer takes the image; the temporary file is
		// removed.
		if (!ImageIO.write(bi, "png", part)) {
			part.delete();
			throw new IOException("The image could not be written to " + file);
		}
		// The temporary file is in the same folder so the move stays on one file system;
		// Files.move throws if it can't move atomically.
		java.nio.file.Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
				java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Writes the image to the stream as a length and PNG bytes, so that more data may follow it
	 * in the stream.
	 */
	public static void cache(BufferedImage bi, OutputStream out) throws IOException {
		// Encoded into memory first because the length must go out before the bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (bi != null && !ImageIO.write(bi, "png", bytes))
			throw new IOException("The image could not be encoded");
		DataOutputStream dout = new DataOutputStream(out);
		// A big-endian int; -1 marks a null image, which uncache reads back as null.
		dout.writeInt(bi == null ? -1 : bytes.size());
		if (bi != null)
			bytes.writeTo(dout);
		// Flushed, not closed, so the caller's stream stays open for more data.
		dout.flush();
	}

	/** Writes the image to a new temporary file named after the id. */
	public static File cache(long id, BufferedImage bi) throws IOException {
		// A negative id leaves the number out; e.g. id 7 gives a name like img7_...png.
		File f = File.createTempFile("img" + (id < 0 ? "" : Long.toString(id)) + "_", ".png");
		// Deleted when the JVM exits normally.
		f.deleteOnExit();
		cache(bi, f);
		return f;
	}

	/** Writes the given area of the image to a new temporary file. */
	public static File cache(long id, BufferedImage bi, Rectangle area) throws IOException {
		// area must lie inside bi, or getSubimage throws.
		return cache(id, bi.getSubimage(area.x, area.y, area.width, area.height));
	}

	/**
	 * Reads an image written by cache(). If dest is not null and has the same size, the image is
	 * copied into dest and dest is returned.
	 * @param key a description used in error messages (may be null).
	 */
	public static BufferedImage uncache(BufferedImage dest, File file, String key) throws IOException {
		// ImageIO.read returns null when no reader recognizes the file.
		BufferedImage bi = ImageIO.read(file);
		if (bi == null)
			throw new IOException("The image " + (key == null ? "" : "\"" + key + "\" ") + "could not be read from "
					+ file);
		return into(dest, bi);
	}

	/** Reads an image written by cache(BufferedImage, OutputStream). */
	public static BufferedImage uncache(BufferedImage dest, InputStream in, String key) throws IOException {
		DataInputStream din = new DataInputStream(in);
		// -1 is what cache writes for a null image.
		int len = din.readInt();
		if (len < 0)
			return null;
		// Reads exactly len bytes, leaving the stream right after this image; a short stream
		// throws EOFException.
		byte[] b = new byte[len];
		din.readFully(b);
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(b));
		if (bi == null)
			throw new IOException("The image " + (key == null ? "" : "\"" + key + "\" ") + "could not be decoded");
		return into(dest, bi);
	}

	private static BufferedImage into(BufferedImage dest, BufferedImage bi) {
		// Without dest, images not already ARGB are converted to ARGB.
		if (bi.getType() != BufferedImage.TYPE_INT_ARGB && dest == null) {
			dest = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		}
		// A dest of another size is ignored and bi returned as read.
		if (dest == null || dest.getWidth() != bi.getWidth() || dest.getHeight() != bi.getHeight())
			return bi;
		Graphics2D g = dest.createGraphics();
		// Src replaces dest's pixels, alpha included, instead of blending over them.
		g.setComposite(java.awt.AlphaComposite.Src);
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return dest;
	}
}
