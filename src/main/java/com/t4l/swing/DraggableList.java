package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list whose selected items can be dragged to a new place in the list. While dragging, the
 * insertion point is shown as a line (indicatedPosition); on release, drop() is called with the
 * dragged items and the insertion index.
 */
public abstract class DraggableList extends JList {
	private static final long serialVersionUID = 1L;

	/** The index the dragged items would be inserted at, or -1. */
	protected int indicatedPosition = -1;
	/** Whether the list is laid out from the last item to the first. */
	protected final boolean inverted;
	Object[] draggingObjects = new Object[0];
	boolean draggingNow = false;
	Point pressPoint;
	boolean dragEnabled = false;

	public DraggableList(ListModel model) {
		this(model, false);
	}

	public DraggableList(ListModel model, boolean inverted) {
		super(model);
		this.inverted = inverted;
		MouseAdapter m = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pressPoint = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!isEnabled() || !dragEnabled || pressPoint == null) return;
				// A drag starts only after the mouse has moved more than 5 pixels from the press,
				// and only with a selection. If acquireDraggedObjects refuses, pressPoint is
				// cleared so the rest of this mouse drag is ignored.
				if (!draggingNow && pressPoint.distance(e.getPoint()) > 5 && !isSelectionEmpty()) {
					if (!acquireDraggedObjects(getSelectedValues())) {
						pressPoint = null;
						return;
					}
					draggingNow = true;
				}
				if (draggingNow) {
					setIndicatedPosition(insertionIndexAt(e.getPoint()));
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				pressPoint = null;
				if (!draggingNow) return;
				// Read before the finally block resets them, so drop() gets this drag's index and
				// items.
				int index = indicatedPosition;
				Object[] objects = draggingObjects;
				try {
					if (index != -1 && objects.length > 0) drop(objects, index);
				} finally {
					draggingNow = false;
					releaseDraggedObjects();
					setIndicatedPosition(-1);
				}
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	/**
	 * Whether the items can be dragged to a new place in the list. (This list does its own
	 * dragging, so Swing's drag and drop of the list is left off.)
	 */
	@Override
	public void setDragEnabled(boolean b) {
		dragEnabled = b;
	}

	/** Called when dragged items are let go at an insertion index. */
	public abstract void drop(Object[] draggedObjects, int dropIndex);

	/**
	 * Called when a drag of objects starts; the drag goes on only if this returns true.
	 */
	protected boolean acquireDraggedObjects(Object[] objects) {
		// Copied so that later changes to the caller's array do not change the dragged items.
		draggingObjects = objects.clone();
		return true;
	}

	/** Called when a drag ends; the dragged objects are let go. */
	protected boolean releaseDraggedObjects() {
		draggingObjects = new Object[0];
		return true;
	}

	/** The objects being dragged (none when no drag is going on). */
	public Object[] getDraggedObjects() {
		return draggingObjects.clone();
	}

	/** Repaints one cell. */
	public void repaintCell(int index) {
		if (index < 0 || index >= getModel().getSize()) return;
		Rectangle r = getCellBounds(index, index);
		if (r != null) repaint(r);
	}

	/** Selects the given items of the model (none, for null). */
	public void setSelection(Object[] objects) {
		clearSelection();
		if (objects == null) return;
		for (Object o : objects) {
			int i = indexOf(o);
			if (i >= 0) addSelectionInterval(i, i);
		}
	}

	public boolean isDraggingNow() {
		return draggingNow;
	}

	public Object[] getDraggingObjects() {
		return draggingObjects.clone();
	}

	/** The index of an item of the model, or -1. */
	public int indexOf(Object o) {
		ListModel model = getModel();
		for (int a = 0; a < model.getSize(); a++) {
			// Compares by identity, so an equal but distinct object is not found.
			if (model.getElementAt(a) == o) return a;
		}
		return -1;
	}

	void setIndicatedPosition(int i) {
		// Runs on every mouse drag event, so the repaint is skipped when the position has not
		// changed.
		if (i == indicatedPosition) return;
		indicatedPosition = i;
		repaint();
	}

	/** The insertion index nearest a point: before or after the cell under it. */
	int insertionIndexAt(Point p) {
		int size = getModel().getSize();
		// An empty list can only take items at 0.
		if (size == 0) return 0;
		int i = locationToIndex(p);
		// A point that matches no cell inserts at the end.
		if (i < 0) return size;
		Rectangle r = getCellBounds(i, i);
		boolean horizontal = getLayoutOrientation() != VERTICAL;
		boolean after = horizontal ? p.x > r.getCenterX() : p.y > r.getCenterY();
		// An inverted list draws the next item before this one, so the side is swapped.
		if (inverted) after = !after;
		return after ? i + 1 : i;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (!draggingNow || indicatedPosition < 0) return;
		int size = getModel().getSize();
		if (size == 0) return;
		// The position may equal size, meaning after the last item. For size 3 and position 3,
		// cell 2 is used, end is true, and the line goes on that cell's far edge.
		int i = Math.min(indicatedPosition, size - 1);
		Rectangle r = getCellBounds(i, i);
		if (r == null) return;
		boolean end = indicatedPosition >= size;
		g.setColor(new Color(0x3875d7));
		if (getLayoutOrientation() != VERTICAL) {
			// The line is on the cell's trailing edge either for the end position in a normal
			// list, or for any other position in an inverted list.
			int x = end != inverted ? r.x + r.width - 2 : r.x;
			g.fillRect(x, r.y, 3, r.height);
		} else {
			int y = end != inverted ? r.y + r.height - 2 : r.y;
			g.fillRect(r.x, y, r.width, 3);
		}
	}
}
