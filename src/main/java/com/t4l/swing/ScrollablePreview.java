package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * A panel that shows zoomable, scrollable contents. The contents are described in abstract
 * coordinates (0,0 to getContentsWidth() x getContentsHeight()) and painted by
 * {@link #paintContents(Graphics2D, AffineTransform, AffineTransform, Rectangle2D)} through the
 * transform from {@link #calculateTransform()}.
 */
public abstract class ScrollablePreview extends JPanel {
	private static final long serialVersionUID = 1L;

	/** A mode the mouse works in over the preview. */
	public interface WorkspaceMode {
	}

	public enum ScrollablePreviewWorkspaceMode implements WorkspaceMode {
		DEFAULT_MODE, MOVE_MODE, ZOOM_IN_MODE;
	}

	public static final WorkspaceMode DEFAULT_MODE = ScrollablePreviewWorkspaceMode.DEFAULT_MODE;
	public static final WorkspaceMode MOVE_MODE = ScrollablePreviewWorkspaceMode.MOVE_MODE;
	public static final WorkspaceMode ZOOM_IN_MODE = ScrollablePreviewWorkspaceMode.ZOOM_IN_MODE;

	public static final String ZOOM_TO_FIT = "ZOOM TO FIT";
	public static final String ZOOM_TO_100 = "ZOOM TO 100";

	protected static final double MIN_ZOOM = 0.1;
	protected static final double MAX_ZOOM = 10;

	protected WorkspaceMode mode = DEFAULT_MODE;
	/** The cursor shown over the contents for each mode. */
	protected java.util.Map<WorkspaceMode, Cursor> cursorTable = new java.util.HashMap<WorkspaceMode, Cursor>();

	/**
	 * Pixels per abstract unit: at 2, a 400-unit-wide contents is 800 pixels wide.
	 */
	double zoom = 1;
	/** The named zoom last asked for (such as ZOOM_TO_FIT), re-applied when the panel resizes. */
	String zoomName = ZOOM_TO_FIT;
	/** The center of the view, in abstract coordinates; null means the center of the contents. */
	Point2D center = null;
	/**
	 * Margin kept around the contents when zooming to fit.
	 */
	Insets contentInsets = new Insets(20, 20, 20, 20);
	Color panelBackground = new Color(0xb0b0b0);
	boolean includeLineBorders = true;
	boolean paintingFocus = true;
	InputMethodRequests inputMethodRequests;
	/**
	 * True while updateScrollbars sets the bars, so the adjustment listener does not rewrite the
	 * center from its own rounded values.
	 */
	boolean adjustingScrollbars = false;

	final JScrollBar hScroll = new JScrollBar(JScrollBar.HORIZONTAL);
	final JScrollBar vScroll = new JScrollBar(JScrollBar.VERTICAL);
	final ContentPanel contentPanel = new ContentPanel();

	class ContentPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ContentPanel() {
			setOpaque(true);
			setFocusable(false);
			// The focus ring and the overlays of subclasses follow the focus, so the panel is
			// repainted when the focus comes or goes.
			addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) { repaint(); }
				public void focusLost(FocusEvent e) { repaint(); }
			});
		}

		@Override
		public InputMethodRequests getInputMethodRequests() {
			return inputMethodRequests;
		}

		@Override
		public boolean getFocusTraversalKeysEnabled() {
			// When the preview takes the traversal keys, tab and its kin reach the key listeners
			// instead of moving focus.
			return !handleFocusTraversalKeys();
		}

		@Override
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(panelBackground);
			g.fillRect(0, 0, getWidth(), getHeight());
			int cw = getContentsWidth();
			int ch = getContentsHeight();
			// With no contents, paintEmptyContents paints the area and neither the border nor the
			// overlay is drawn.
			if (cw <= 0 || ch <= 0) {
				paintEmptyContents(g, getWidth(), getHeight());
			} else {
				AffineTransform screenTransform = g.getTransform();
				AffineTransform abstractTransform = new AffineTransform(screenTransform);
				abstractTransform.concatenate(calculateTransform());
				Rectangle2D bounds = new Rectangle2D.Double(0, 0, cw, ch);
				// The contents and the overlay each get their own copy of the graphics, so changes
				// they make do not leak into the border or focus ring.
				paintContents((Graphics2D) g.create(), screenTransform, abstractTransform, bounds);
				paintOverlay((Graphics2D) g.create(), calculateTransform());
				if (includeLineBorders) {
					g.setTransform(screenTransform);
					// The border is drawn in screen space, one pixel outside the contents' bounds.
					Rectangle r = calculateTransform().createTransformedShape(bounds).getBounds();
					g.setColor(Color.darkGray);
					g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
				}
			}
			if (paintingFocus && hasFocus()) {
				// The focus ring uses the transform handed to this method, so it hugs the panel
				// edge whatever the zoom.
				g.setTransform(((Graphics2D) g0).getTransform());
				g.setColor(new Color(0x5080d0));
				g.setStroke(new BasicStroke(2));
				g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
			}
			g.dispose();
		}
	}

	public ScrollablePreview() {
		// Contents sit at (1,1), the vertical bar at (2,1) and the horizontal bar at (1,2); row 0
		// and column 0 stay free for addBorderComponent.
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(contentPanel, c);
		c.weightx = 0;
		c.gridx = 2;
		add(vScroll, c);
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 0;
		add(hScroll, c);

		AdjustmentListener scrollListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjustingScrollbars) return;
				// The bar value is the left or top edge in zoomed pixels, so the center is (value
				// + visible / 2) / zoom. With value 100, visible 200 and zoom 2, it is 100.
				double x = (hScroll.getValue() + hScroll.getVisibleAmount() / 2.0) / zoom;
				double y = (vScroll.getValue() + vScroll.getVisibleAmount() / 2.0) / zoom;
				center = new Point2D.Double(x, y);
				contentPanel.repaint();
				repaintRulers();
			}
		};
		hScroll.addAdjustmentListener(scrollListener);
		vScroll.addAdjustmentListener(scrollListener);

		contentPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// A named zoom such as fit is worked out again for the new size; a numeric zoom
				// keeps its value and only the bars' extents change.
				if (zoomName != null) {
					applyZoom(getZoom(zoomName));
				} else {
					updateScrollbars();
				}
			}
		});
		contentPanel.addMouseWheelListener(e -> mouseWheelEvent(e));
		MouseAdapter mouseHandler = new MouseAdapter() {
			Point lastPoint;

			@Override
			public void mousePressed(MouseEvent e) {
				// Focus is only taken when setCanAcceptFocus has allowed it.
				if (contentPanel.isFocusable()) contentPanel.requestFocusInWindow();
				lastPoint = e.getPoint();
				// The abstract point under the mouse is read before zooming and then made the
				// center; alt zooms out instead. Popup triggers are left alone.
				if (mode == ZOOM_IN_MODE && !isPopupTrigger(e)) {
					Point2D p = transformToAbstract(e.getPoint());
					if (e.isAltDown()) {
						zoomOut();
					} else {
						zoomIn();
					}
					setCenter(p);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (mode == MOVE_MODE && lastPoint != null) {
					Point2D c = getCenter();
					// Screen pixels are divided by zoom to get abstract units and then subtracted,
					// so the contents follow the mouse. Dragging 20 pixels right at zoom 2 moves
					// the center 10 units left.
					setCenter(new Point2D.Double(c.getX() - (e.getX() - lastPoint.x) / zoom,
							c.getY() - (e.getY() - lastPoint.y) / zoom));
					// Kept up to date at each step so every delta is measured from the last event.
					lastPoint = e.getPoint();
				}
			}
		};
		contentPanel.addMouseListener(mouseHandler);
		contentPanel.addMouseMotionListener(mouseHandler);
		ModeDispatcher dispatcher = new ModeDispatcher();
		contentPanel.addMouseListener(dispatcher);
		contentPanel.addMouseMotionListener(dispatcher);
		contentPanel.addKeyListener(dispatcher);
		cursorTable.put(MOVE_MODE, Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		cursorTable.put(ZOOM_IN_MODE, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	/** Places an extra component (such as a ruler) in the grid around the contents. */
	protected void addBorderComponent(JComponent comp, int gridx, int gridy) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.fill = GridBagConstraints.BOTH;
		add(comp, c);
	}

	/** The width of the contents in abstract units, or a value of 0 or less for no contents. */
	public abstract int getContentsWidth();

	/** The height of the contents in abstract units, or a value of 0 or less for no contents. */
	public abstract int getContentsHeight();

	protected abstract void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds);

	public abstract ActionManager getActionManager();

	/**
	 * Paints over the contents (such as guides), in the content panel's coordinates;
	 * toScreen maps abstract coordinates to them.
	 */
	protected void paintOverlay(Graphics2D g, AffineTransform toScreen) {
		// The graphics passed in is a copy made for this call; overriders must dispose it too.
		g.dispose();
	}

	/** Paints the area when there are no contents to show. */
	protected void paintEmptyContents(Graphics2D g, int width, int height) {
		g.setColor(panelBackground);
		g.fillRect(0, 0, width, height);
	}

	public static Cursor createCursor(String filename, Point hotSpot, String name) {
		return Tech4Learning.createCursor(filename, hotSpot, name);
	}

	/** Whether a popup menu is showing. */
	public boolean isPopupVisible() {
		// A popup menu is showing whenever the menu selection path is not empty.
		return javax.swing.MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
	}

	public static boolean isPopupTrigger(MouseEvent e) {
		// Button 3 also counts. On Mac, control with button 1 and without shift counts as well.
		return e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3
				|| (e.getButton() == MouseEvent.BUTTON1 && e.isControlDown() && !e.isShiftDown()
						&& System.getProperty("os.name", "").toLowerCase().contains("mac"));
	}

	/** The panel the contents are painted in; mouse listeners for the contents go here. */
	public JPanel getContentPanel() {
		return contentPanel;
	}

	final Hashtable<WorkspaceMode, List<MouseListener>> modeMouseListeners = new Hashtable<WorkspaceMode, List<MouseListener>>();
	final Hashtable<WorkspaceMode, List<MouseMotionListener>> modeMotionListeners = new Hashtable<WorkspaceMode, List<MouseMotionListener>>();
	final Hashtable<WorkspaceMode, List<KeyListener>> modeKeyListeners = new Hashtable<WorkspaceMode, List<KeyListener>>();

	/**
	 * The lists are copy-on-write, so a listener may add or remove listeners while the dispatcher
	 * walks the list. The same listener is never added twice to one mode.
	 */
	static <T> void addTo(Hashtable<WorkspaceMode, List<T>> table, WorkspaceMode mode, T listener) {
		List<T> list = table.get(mode);
		if (list == null) {
			list = new CopyOnWriteArrayList<T>();
			table.put(mode, list);
		}
		if (!list.contains(listener)) list.add(listener);
	}

	static <T> List<T> listenersOf(Hashtable<WorkspaceMode, List<T>> table, WorkspaceMode mode) {
		// A null mode or a mode with no listeners gives a new empty list, so removing from it does
		// nothing.
		List<T> list = mode == null ? null : table.get(mode);
		return list == null ? new ArrayList<T>() : list;
	}

	/** Adds a mouse listener of the contents that only hears events while the mode is current. */
	public void addMouseListener(MouseListener l, WorkspaceMode mode) {
		addTo(modeMouseListeners, mode, l);
	}

	public void removeMouseListener(MouseListener l, WorkspaceMode mode) {
		listenersOf(modeMouseListeners, mode).remove(l);
	}

	/** Adds a mouse motion listener of the contents that only hears events while the mode is current. */
	public void addMouseMotionListener(MouseMotionListener l, WorkspaceMode mode) {
		addTo(modeMotionListeners, mode, l);
	}

	public void removeMouseMotionListener(MouseMotionListener l, WorkspaceMode mode) {
		listenersOf(modeMotionListeners, mode).remove(l);
	}

	/** Adds a key listener of the contents that only hears events while the mode is current. */
	public void addKeyListener(KeyListener l, WorkspaceMode mode) {
		addTo(modeKeyListeners, mode, l);
	}

	public void removeKeyListener(KeyListener l, WorkspaceMode mode) {
		listenersOf(modeKeyListeners, mode).remove(l);
	}

	/**
	 * Passes events from the contents only to the listeners of the mode current at the time of
	 * each event.
	 */
	class ModeDispatcher implements MouseListener, MouseMotionListener, KeyListener {
		public void mouseClicked(MouseEvent e) {
			for (MouseListener l : listenersOf(modeMouseListeners, mode)) l.mouseClicked(e);
		}

		public void mousePressed(MouseEvent e) {
			for (MouseListener l : listenersOf(modeMouseListeners, mode)) l.mousePressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			for (MouseListener l : listenersOf(modeMouseListeners, mode)) l.mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e) {
			for (MouseListener l : listenersOf(modeMouseListeners, mode)) l.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			for (MouseListener l : listenersOf(modeMouseListeners, mode)) l.mouseExited(e);
		}

		public void mouseDragged(MouseEvent e) {
			for (MouseMotionListener l : listenersOf(modeMotionListeners, mode)) l.mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e) {
			for (MouseMotionListener l : listenersOf(modeMotionListeners, mode)) l.mouseMoved(e);
		}

		public void keyTyped(KeyEvent e) {
			for (KeyListener l : listenersOf(modeKeyListeners, mode)) l.keyTyped(e);
		}

		public void keyPressed(KeyEvent e) {
			for (KeyListener l : listenersOf(modeKeyListeners, mode)) l.keyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			for (KeyListener l : listenersOf(modeKeyListeners, mode)) l.keyReleased(e);
		}
	}

	/** Tells the "mode" property listeners of a mode change (even to the same mode). */
	protected void fireChangeListeners(WorkspaceMode oldMode, WorkspaceMode newMode) {
		// Uses firePropertyListeners rather than firePropertyChange, which drops events whose old
		// and new values are equal.
		firePropertyListeners("mode", oldMode, newMode);
	}

	public WorkspaceMode getMode() {
		return mode;
	}

	public void setMode(WorkspaceMode mode) {
		setMode(mode, true);
	}

	public void setMode(WorkspaceMode newMode, boolean fireListeners) {
		WorkspaceMode oldMode = mode;
		mode = newMode;
		refreshCursor();
		// The cursor is refreshed every time, but listeners are only told when the mode object
		// differs and fireListeners is true.
		if (fireListeners && oldMode != newMode) fireChangeListeners(oldMode, newMode);
	}

	public void refreshCursor() {
		Cursor c = cursorTable.get(mode);
		contentPanel.setCursor(c == null ? Cursor.getDefaultCursor() : c);
	}

	public void setContentCursor(Cursor c) {
		contentPanel.setCursor(c);
	}

	public void setContentInputMethodRequests(InputMethodRequests r) {
		inputMethodRequests = r;
		// Input methods are on only while there are requests to serve them.
		contentPanel.enableInputMethods(r != null);
	}

	public void setCanAcceptFocus(boolean b) {
		contentPanel.setFocusable(b);
	}

	@Override
	public void requestFocus() {
		contentPanel.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return contentPanel.requestFocusInWindow();
	}

	public void setPaintingFocus(boolean b) {
		paintingFocus = b;
		contentPanel.repaint();
	}

	public void setPanelBackground(Color c) {
		panelBackground = c;
		contentPanel.repaint();
	}

	public void setIncludeLineBorders(boolean b) {
		includeLineBorders = b;
		contentPanel.repaint();
	}

	public void setScrollbarVisible(boolean b) {
		hScroll.setVisible(b);
		vScroll.setVisible(b);
		// The grid is laid out again so the contents take or give back the bars' space.
		revalidate();
	}

	/** Whether the preview itself takes the focus traversal keys (such as tab). */
	public boolean handleFocusTraversalKeys() {
		return false;
	}

	/**
	 * Handles a mouse wheel event over the contents: with the control (or command) key down it
	 * zooms, otherwise it scrolls (horizontally with shift).
	 * @return true if the event was used.
	 */
	public boolean mouseWheelEvent(AWTEvent e) {
		if (!(e instanceof MouseWheelEvent)) return false;
		MouseWheelEvent w = (MouseWheelEvent) e;
		int r = w.getWheelRotation();
		// A rotation of 0 does nothing, and the event is reported as unused.
		if (r == 0) return false;
		// With control or meta down, rotating away from the user (negative) zooms in and toward
		// the user zooms out.
		if ((w.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0) {
			if (r < 0) {
				zoomIn();
			} else {
				zoomOut();
			}
			return true;
		}
		JScrollBar bar = w.isShiftDown() ? hScroll : vScroll;
		// Each notch moves the bar 20 zoomed pixels. The bar's model keeps the value inside its
		// range.
		bar.setValue(bar.getValue() + r * 20);
		return true;
	}

	public Insets getContentInsets(int width, int height) {
		// Returns a copy, so callers cannot change the insets in place. Subclasses may use the
		// panel size; this version ignores it.
		return (Insets) contentInsets.clone();
	}

	public void setContentInsets(Insets i) {
		contentInsets = (Insets) i.clone();
		if (zoomName != null) {
			applyZoom(getZoom(zoomName));
		}
		contentPanel.repaint();
	}

	/** The center of the view in abstract coordinates. */
	public Point2D getCenter() {
		// With no center set, the view stays on the middle of the contents even as their size
		// changes.
		if (center == null) return new Point2D.Double(getContentsWidth() / 2.0, getContentsHeight() / 2.0);
		return (Point2D) center.clone();
	}

	public void setCenter(Point2D p) {
		// Copied so that later changes to p do not move the view.
		center = p == null ? null : new Point2D.Double(p.getX(), p.getY());
		updateScrollbars();
		contentPanel.repaint();
		repaintRulers();
	}

	public double getZoom() {
		return zoom;
	}

	/** The smallest and largest zoom allowed. */
	public double[] getZoomRange() {
		return new double[] { MIN_ZOOM, MAX_ZOOM };
	}

	/**
	 * The zoom a named zoom stands for: ZOOM_TO_FIT fits the contents inside the content insets,
	 * ZOOM_TO_100 is 1, and a number (optionally followed by %) is that percentage.
	 */
	public double getZoom(String name) {
		if (ZOOM_TO_100.equals(name)) return 1;
		if (ZOOM_TO_FIT.equals(name)) {
			int w = contentPanel.getWidth();
			int h = contentPanel.getHeight();
			int cw = getContentsWidth();
			int ch = getContentsHeight();
			// Before layout, or with no contents, fit keeps the current zoom.
			if (w <= 0 || h <= 0 || cw <= 0 || ch <= 0) return zoom;
			Insets i = getContentInsets(w, h);
			// Example: a 840x640 panel with 20-pixel insets and 400x300 contents gives
			// min(800/400, 600/300) = 2.
			double z = Math.min((w - i.left - i.right) / (double) cw, (h - i.top - i.bottom) / (double) ch);
			// Insets wider or taller than the panel give 0 or less, and the current zoom is kept.
			return z > 0 ? z : zoom;
		}
		// "150" and "150%" both give 1.5. A null or unparsable name falls to the catch and keeps
		// the current zoom.
		try {
			String s = name.trim();
			if (s.endsWith("%")) s = s.substring(0, s.length() - 1).trim();
			return Double.parseDouble(s) / 100.0;
		} catch (RuntimeException e) {
			return zoom;
		}
	}

	public void setZoom(String name) {
		zoomName = name;
		// Choosing a named zoom also recenters on the middle of the contents.
		center = null;
		applyZoom(getZoom(name));
	}

	public void setZoom(float f) {
		setZoom((double) f);
	}

	public void setZoom(double z) {
		// Clearing the name stops resizes from re-fitting and lets applyZoom clamp the value.
		zoomName = null;
		applyZoom(z);
	}

	void applyZoom(double z) {
		double[] range = getZoomRange();
		// Only numeric zooms are clamped. A fit or percentage zoom may fall outside the range, for
		// instance a fit of 0.05 stays 0.05.
		if (zoomName == null) z = Math.max(range[0], Math.min(range[1], z));
		double old = zoom;
		zoom = z;
		updateScrollbars();
		contentPanel.repaint();
		repaintRulers();
		// Listeners hear of the zoom only after the bars and painting are updated, and only when
		// the value changed.
		if (old != z) firePropertyChange("zoom", Double.valueOf(old), Double.valueOf(z));
	}

	public void zoomIn() {
		// Steps of 1.25: 1, 1.25, 1.5625. Zooming out from 1 gives 0.8. The result is clamped to
		// the zoom range.
		setZoom(zoom * 1.25);
	}

	public void zoomOut() {
		setZoom(zoom / 1.25);
	}

	/** Returns to the default zoom (fit) and center. */
	public void reset() {
		setZoom(ZOOM_TO_FIT);
	}

	void updateScrollbars() {
		int w = contentPanel.getWidth();
		int h = contentPanel.getHeight();
		Point2D c = getCenter();
		// Reset in finally so a failure cannot leave the scroll listener switched off.
		adjustingScrollbars = true;
		try {
			int total = (int) Math.ceil(Math.max(0, getContentsWidth()) * zoom);
			// The value is the view's left edge in zoomed pixels: center times zoom, less half the
			// width.
			int value = (int) (c.getX() * zoom - w / 2.0);
			// Min and max are widened to include the view, so setValues does not clamp when the
			// view goes past the contents. With 400-unit contents at zoom 1 in an 800-pixel panel
			// centered at 200, the value is -200, min is -200 and max is 600.
			hScroll.setValues(value, w, Math.min(0, value), Math.max(total, value + w));
			total = (int) Math.ceil(Math.max(0, getContentsHeight()) * zoom);
			value = (int) (c.getY() * zoom - h / 2.0);
			vScroll.setValues(value, h, Math.min(0, value), Math.max(total, value + h));
		} finally {
			adjustingScrollbars = false;
		}
	}

	/** The transform from abstract coordinates to the content panel's coordinates. */
	public AffineTransform calculateTransform() {
		Point2D c = getCenter();
		AffineTransform t = new AffineTransform();
		// Maps p to panel center + (p - center) * zoom. Rounding the panel center keeps the
		// mapping on whole pixels.
		t.translate(Math.round(contentPanel.getWidth() / 2.0), Math.round(contentPanel.getHeight() / 2.0));
		t.scale(zoom, zoom);
		t.translate(-c.getX(), -c.getY());
		return t;
	}

	/** The transform the contents are rendered with. */
	public AffineTransform getRendererTransform() {
		return calculateTransform();
	}

	public Point2D transformToAbstract(Point2D p) {
		try {
			return calculateTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			// A zoom of 0 (such as a "0%" name) makes the transform singular, and the point is
			// then returned unchanged.
			return new Point2D.Double(p.getX(), p.getY());
		}
	}

	public Rectangle2D transformToAbstract(Rectangle2D r) {
		try {
			return calculateTransform().createInverse().createTransformedShape(r).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return (Rectangle2D) r.clone();
		}
	}

	public Point2D transformToScreen(Point2D p) {
		return calculateTransform().transform(p, null);
	}

	public Rectangle2D transformToScreen(Rectangle2D r) {
		return calculateTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape transformToScreen(Shape s) {
		return calculateTransform().createTransformedShape(s);
	}

	/** Fires a property change to this panel's listeners. */
	public void firePropertyListeners(String name, Object oldValue, Object newValue) {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (PropertyChangeListener l : getPropertyChangeListeners()) {
			// Listeners added for a single property arrive as proxies and hear only that property;
			// all others hear every name.
			if (l instanceof PropertyChangeListenerProxy
					&& !name.equals(((PropertyChangeListenerProxy) l).getPropertyName())) continue;
			l.propertyChange(evt);
		}
	}

	/** Repaints rulers, if there are any. */
	public void repaintRulers() {
	}
}
