package com.t4l.swing;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.LayerUI;

/**
 * Animates a list while its elements are dragged to another place: the other elements slide
 * apart to open a gap where the dragged elements will go, and slide to their new places after
 * the move. Elements can be dragged inside the list (see {@link Listener}) or dropped from
 * outside (see {@link #startDragOver(Point)}).
 * <p>
 * The animator paints the list itself: the list is wrapped in a JLayer in its viewport, and when
 * it paints the list normally it sets the rendering hint {@link #FROM_LIST_ANIMATOR} to TRUE. A
 * list may therefore skip its own painting when that hint is missing.
 * <p>
 * The bound property "animating" (a Boolean) tells when elements are moving.
 */
public abstract class ListAnimator {

	/** Set to Boolean.TRUE on the Graphics2D the animator paints the list with. */
	public static final RenderingHints.Key FROM_LIST_ANIMATOR = new RenderingHints.Key(0x4c41) {
		// Only Boolean values are accepted for this key.
		public boolean isCompatibleValue(Object value) {
			return value instanceof Boolean;
		}
	};

	/**
	 * Drags the selected elements of the list to another place in it. Add it to the list as a
	 * mouse listener and mouse motion listener.
	 */
	public static class Listener implements MouseListener, MouseMotionListener {
		final ListAnimator animator;

		public Listener(ListAnimator animator) {
			this.animator = animator;
		}

		public void mousePressed(MouseEvent e) {
			// Cleared on every press, so a drag can only start from a left-button press inside a
			// cell.
			animator.pressPoint = null;
			if (!animator.enabled || !SwingUtilities.isLeftMouseButton(e))
				return;
			int i = animator.list.locationToIndex(e.getPoint());
			// locationToIndex gives the nearest cell even for points past the last one, so the
			// cell bounds are checked too.
			if (i != -1 && animator.list.getCellBounds(i, i).contains(e.getPoint()))
				animator.pressPoint = e.getPoint();
		}

		public void mouseDragged(MouseEvent e) {
			if (animator.pressPoint == null)
				return;
			if (animator.draggedIndices == null) {
				// The pointer must move 5 pixels before a drag starts, so plain clicks still just
				// select.
				if (e.getPoint().distance(animator.pressPoint) < 5)
					return;
				int[] selected = animator.list.getSelectedIndices();
				if (selected.length == 0)
					return;
				// The selection at the moment the drag starts is what gets dragged.
				animator.draggedIndices = selected;
				animator.startDragOver(e.getPoint());
			} else {
				animator.setDragOverInsertionLocation(e.getPoint());
			}
		}

		public void mouseReleased(MouseEvent e) {
			animator.pressPoint = null;
			if (animator.draggedIndices == null)
				return;
			int[] from = animator.draggedIndices;
			// Must be computed before stopDragOver, which clears draggedIndices; afterwards every
			// element would count in the index.
			int to = animator.getInsertionIndex(e.getPoint());
			animator.stopDragOver();
			// The dragged elements come back in the gap they left.
			boolean changed = false;
			// to counts only the elements not dragged, so dragged element a ends at to + a. For
			// example, dragging {2, 3} to 2 changes nothing, and move is not called.
			for (int a = 0; a < from.length; a++) {
				changed = changed || from[a] != to + a;
			}
			if (changed)
				animator.move(from, to);
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}
	}

	protected final JList list;
	final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	final CellRendererPane rendererPane = new CellRendererPane();
	/**
	 * Keyed by identity, so equal elements keep separate positions. An element keeps its animated
	 * position through a move only if the model keeps the same object.
	 */
	final Map<Object, Rectangle> positions = new IdentityHashMap<Object, Rectangle>();
	final Timer timer = new Timer(15, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			step();
		}
	});
	boolean enabled = true;
	boolean animating;
	boolean dragOver;
	int insertionIndex = -1;
	/** The indices dragged inside the list, or null. */
	int[] draggedIndices;
	Point pressPoint;
	Point dragPoint;
	JLayer<JList> layer;

	public ListAnimator(JList list) {
		this.list = list;
		// The hidden renderer pane is used only to paint cells at arbitrary places.
		list.add(rendererPane);
		rendererPane.setVisible(false);
		wrapList();
		list.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// Rewraps whenever the list gets a new parent, such as when it is put into a
				// viewport after this is built.
				if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
					wrapList();
			}
		});
	}

	/** Puts the list in a JLayer the animator paints, if it is the view of a viewport. */
	void wrapList() {
		// Outside a viewport no layer is made; the list then paints itself, with no animation or
		// insertion line.
		if (!(list.getParent() instanceof JViewport))
			return;
		JViewport viewport = (JViewport) list.getParent();
		// The list's parent then becomes the layer, so the hierarchy event this fires returns
		// early here.
		layer = new JLayer<JList>(list, new AnimatorUI());
		// The layer needs mouse motion events so that processMouseMotionEvent sees the drags.
		layer.setLayerEventMask(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		viewport.setView(layer);
	}

	class AnimatorUI extends LayerUI<JList> {
		private static final long serialVersionUID = 1L;

		public void paint(Graphics g, JComponent c) {
			Graphics2D g2 = (Graphics2D) g.create();
			// The hint is set on both paths, so a list that checks it only paints when called from
			// here.
			g2.setRenderingHint(FROM_LIST_ANIMATOR, Boolean.TRUE);
			if (isPaintingAnimation()) {
				paintAnimation(g2);
			} else {
				super.paint(g2, c);
				if (dragOver && insertionIndex != -1)
					paintInsertionLine(g2);
			}
			g2.dispose();
		}

		protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends JList> l) {
			// While an element may be dragged the list's own drag selection is kept out.
			if (e.getID() == MouseEvent.MOUSE_DRAGGED && pressPoint != null && enabled)
				e.consume();
		}
	}

	/** Called to move the elements at the given indices so the first is at toIndex. */
	protected abstract void move(int[] fromIndices, int toIndex);

	/** Called when data dragged from outside is dropped at the given index. */
	protected abstract void drop(Transferable t, int index);

	/** An element that gives the size of a cell when the list is empty. */
	protected Object getPlaceholder() {
		// getCellSize asks for this only when the list is empty, where this default gives null and
		// so a 0x0 cell. Override it to size the slots of an empty list.
		return list.getModel().getSize() > 0 ? list.getModel().getElementAt(0) : null;
	}

	/** Whether elements slide into place; when false, only a line shows where they go. */
	protected boolean shouldAnimate() {
		return true;
	}

	public void setEnabled(boolean b) {
		if (b == enabled)
			return;
		if (!b)
			cancelDragOver();
		enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isAnimating() {
		return animating;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	/** Starts a drag over the list at the given point: a gap opens there. */
	public void startDragOver(Point p) {
		if (!enabled)
			return;
		// Every element's current cell bounds become the starting point of the animation.
		positions.clear();
		int n = list.getModel().getSize();
		for (int i = 0; i < n; i++) {
			positions.put(list.getModel().getElementAt(i), list.getCellBounds(i, i));
		}
		dragOver = true;
		setDragOverInsertionLocation(p);
	}

	/** Moves the gap to the place nearest to the given point. */
	public void setDragOverInsertionLocation(Point p) {
		if (!dragOver)
			return;
		dragPoint = p;
		int i = getInsertionIndex(p);
		// The timer is restarted only when the gap moves. Repainting on every call lets the
		// dragged element follow the pointer.
		if (i != insertionIndex) {
			insertionIndex = i;
			startTimer();
		}
		repaint();
	}

	/** Ends a drag over the list without a drop. */
	public void cancelDragOver() {
		if (!dragOver)
			return;
		draggedIndices = null;
		stopDragOver();
	}

	/** Ends a drag over the list by dropping the given data at the given point. */
	public void endDragOver(Point p, Transferable t) {
		// While disabled the drop is ignored and drop is not called.
		if (!enabled)
			return;
		int index = getInsertionIndex(p);
		// Cleared before stopDragOver, so no element is given a start position in the gap.
		draggedIndices = null;
		stopDragOver();
		drop(t, index);
	}

	void stopDragOver() {
		if (draggedIndices != null) {
			// The dragged elements start from the gap.
			int gap = insertionIndex == -1 ? 0 : insertionIndex;
			for (int a = 0; a < draggedIndices.length; a++) {
				// Indices past the end of the model are skipped, in case it shrank.
				if (draggedIndices[a] < list.getModel().getSize())
					positions.put(list.getModel().getElementAt(draggedIndices[a]), slotBounds(gap + a));
			}
		}
		dragOver = false;
		draggedIndices = null;
		insertionIndex = -1;
		dragPoint = null;
		// The timer runs on so the elements slide back, or into their new places.
		startTimer();
		repaint();
	}

	void repaint() {
		if (layer != null)
			layer.repaint();
		else
			list.repaint();
	}

	boolean isDragged(int index) {
		if (draggedIndices == null)
			return false;
		for (int a = 0; a < draggedIndices.length; a++) {
			if (draggedIndices[a] == index)
				return true;
		}
		return false;
	}

	/**
	 * Returns where the dragged elements would go for a point: the number of the other elements
	 * (those not dragged) before it.
	 */
	public int getInsertionIndex(Point p) {
		int n = list.getModel().getSize();
		int visible = 0;
		int best = -1;
		double bestDistance = Double.MAX_VALUE;
		// Only elements not dragged are counted: visible element k is tried at cell k, where it
		// would sit without the dragged ones. For example, when dragging index 1 of 4, elements 0,
		// 2 and 3 map to slots 0, 1 and 2.
		for (int i = 0; i < n; i++) {
			if (isDragged(i))
				continue;
			Rectangle r = slotBounds(visible);
			double d = p.distance(r.getCenterX(), r.getCenterY());
			if (d < bestDistance) {
				bestDistance = d;
				best = visible;
			}
			visible++;
		}
		// An empty list, or one with every element dragged, gives 0.
		if (best == -1)
			return 0;
		Rectangle r = slotBounds(best);
		// Before or after the nearest slot is judged by y, except for HORIZONTAL_WRAP, which uses
		// x.
		boolean before = list.getLayoutOrientation() != JList.HORIZONTAL_WRAP ? p.y < r.getCenterY() : p.x < r.getCenterX();
		return before ? best : best + 1;
	}

	/** The size of one cell. */
	Dimension getCellSize() {
		// The first cell's size stands for every cell.
		if (list.getModel().getSize() > 0)
			return list.getCellBounds(0, 0).getSize();
		if (list.getFixedCellWidth() > 0 && list.getFixedCellHeight() > 0)
			return new Dimension(list.getFixedCellWidth(), list.getFixedCellHeight());
		Object placeholder = getPlaceholder();
		ListCellRenderer renderer = list.getCellRenderer();
		if (placeholder == null || renderer == null)
			return new Dimension(0, 0);
		// Last resort: the renderer's preferred size for the placeholder, or 0x0 when there is
		// none.
		return renderer.getListCellRendererComponent(list, placeholder, 0, false, false).getPreferredSize();
	}

	/** The bounds of the cell at the given place, which may be one past the list's last cell. */
	Rectangle slotBounds(int slot) {
		int n = list.getModel().getSize();
		if (slot < n)
			return list.getCellBounds(slot, slot);
		Insets insets = list.getInsets();
		Dimension d = getCellSize();
		// In an empty list, slots stack downward from the top-left inset, whatever the layout
		// orientation.
		if (n == 0)
			return new Rectangle(insets.left, insets.top + (slot * d.height), d.width, d.height);
		Rectangle r = new Rectangle(list.getCellBounds(n - 1, n - 1));
		// Steps one cell at a time past the last cell. VERTICAL_WRAP starts a new column at the
		// bottom edge; HORIZONTAL_WRAP starts a new row at the right edge.
		for (int a = n; a <= slot; a++) {
			if (list.getLayoutOrientation() == JList.VERTICAL) {
				r.y += r.height;
			} else if (list.getLayoutOrientation() == JList.VERTICAL_WRAP) {
				r.y += r.height;
				if (r.y + r.height > list.getHeight() - insets.bottom) {
					r.y = insets.top;
					r.x += r.width;
				}
			} else {
				r.x += r.width;
				if (r.x + r.width > list.getWidth() - insets.right) {
					r.x = insets.left;
					r.y += r.height;
				}
			}
		}
		return r;
	}

	/** Where each element should be now: null for the elements dragged. */
	Rectangle targetBounds(int index) {
		if (isDragged(index))
			return null;
		// The slot is the index less the dragged elements before it, plus one at or past the gap.
		// The gap is one cell wide however many elements are dragged.
		int visible = index;
		if (draggedIndices != null) {
			for (int a = 0; a < draggedIndices.length; a++) {
				if (draggedIndices[a] < index)
					visible--;
			}
		}
		if (dragOver && insertionIndex != -1 && visible >= insertionIndex)
			visible++;
		return slotBounds(visible);
	}

	boolean isPaintingAnimation() {
		// When disabled, or when nothing moves, the list paints normally.
		return enabled && shouldAnimate() && (dragOver || animating);
	}

	void startTimer() {
		// Without animation no positions are kept, the timer never runs, and animating stays
		// false.
		if (!shouldAnimate()) {
			positions.clear();
			return;
		}
		if (!timer.isRunning())
			timer.start();
		setAnimating(true);
	}

	/** Moves every element a part of the way to its place. */
	void step() {
		boolean moving = false;
		int n = list.getModel().getSize();
		for (int i = 0; i < n; i++) {
			Object value = list.getModel().getElementAt(i);
			Rectangle target = targetBounds(i);
			if (target == null)
				continue;
			Rectangle r = positions.get(value);
			// An element with no recorded position, such as one just added, goes straight to its
			// target.
			if (r == null) {
				positions.put(value, new Rectangle(target));
				continue;
			}
			int dx = target.x - r.x;
			int dy = target.y - r.y;
			// Within 1 px an element snaps into place. Otherwise it moves 30% of the remaining
			// distance each tick, easing out: a distance of 100 moves 30, then 21, and so on.
			if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
				r.setBounds(target);
			} else {
				r.setBounds(r.x + (int) Math.round(dx * 0.3), r.y + (int) Math.round(dy * 0.3), target.width, target.height);
				moving = true;
			}
		}
		repaint();
		if (!moving) {
			timer.stop();
			// Positions are kept during a drag, so the next gap move starts from where the
			// elements are now.
			if (!dragOver)
				positions.clear();
			setAnimating(false);
		}
	}

	void setAnimating(boolean b) {
		if (b == animating)
			return;
		animating = b;
		changeSupport.firePropertyChange("animating", !b, b);
		if (!b)
			repaint();
	}

	void paintAnimation(Graphics2D g) {
		g.setColor(list.getBackground());
		// The whole area is cleared because cells are drawn at moving positions, not at their own
		// cells.
		g.fillRect(0, 0, list.getWidth(), list.getHeight());
		ListCellRenderer renderer = list.getCellRenderer();
		if (renderer == null)
			return;
		int n = list.getModel().getSize();
		for (int i = 0; i < n; i++) {
			if (isDragged(i))
				continue;
			Object value = list.getModel().getElementAt(i);
			Rectangle r = positions.get(value);
			// An element with no recorded position is drawn at its target.
			if (r == null)
				r = targetBounds(i);
			paintCell(g, renderer, value, i, r);
		}
		// The guard on draggedIndices[0] covers a model that shrank during the drag.
		if (draggedIndices != null && dragPoint != null && draggedIndices[0] < n) {
			// The first dragged element follows the mouse, half seen through.
			Rectangle r = new Rectangle(list.getCellBounds(draggedIndices[0], draggedIndices[0]));
			// The ghost cell is centred on the pointer.
			r.setLocation(dragPoint.x - r.width / 2, dragPoint.y - r.height / 2);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
			paintCell(g2, renderer, list.getModel().getElementAt(draggedIndices[0]), draggedIndices[0], r);
			g2.dispose();
		}
	}

	void paintCell(Graphics2D g, ListCellRenderer renderer, Object value, int index, Rectangle r) {
		// Cells are never painted as focused during the animation.
		Component c = renderer.getListCellRendererComponent(list, value, index, list.isSelectedIndex(index), false);
		rendererPane.paintComponent(g, c, list, r.x, r.y, r.width, r.height, true);
	}

	void paintInsertionLine(Graphics2D g) {
		int slot = insertionIndex;
		// insertionIndex counts only the elements not dragged; this turns it into a model slot by
		// skipping the dragged indices up to it. For example, dragging {0} with index 1 draws the
		// line at slot 2.
		for (int i = 0; i <= slot && i < list.getModel().getSize(); i++) {
			if (isDragged(i))
				slot++;
		}
		Rectangle r = slotBounds(slot);
		g.setColor(Color.black);
		// A horizontal line above the slot, or for HORIZONTAL_WRAP a vertical line at its left
		// edge.
		if (list.getLayoutOrientation() != JList.HORIZONTAL_WRAP)
			g.fillRect(r.x, r.y - 1, r.width, 2);
		else
			g.fillRect(r.x - 1, r.y, 2, r.height);
	}
}
