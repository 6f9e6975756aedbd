/*
 * Lets the user drag the row and column dividers of the one selected, unlocked table. getDividerAt
 * maps a point into the table's own coordinates and looks for a divider within REACH screen pixels
 * of it. A press records that divider in the shared fields. Each drag event rewrites the two
 * shares beside the divider and performs a DragTableDividerAction. A release clears the record and
 * flushes the action manager's buffered action.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Lets the user drag the lines between the rows and columns of the selected table; each drag
 * is one undoable step.
 */
public class VisualTableControls extends VisualComponentControls {

	/** How near (on screen) the pointer must be to a divider to take it. */
	static final float REACH = 4;

	/** The smallest share of the table a row or column can be dragged down to. */
	static final float MIN_FRACTION = 0.02f;

	/**
	 * True while a row divider is held and false for a column divider; it means nothing while
	 * dividerIndex is -1.
	 */
	boolean draggingRows;
	/**
	 * The index of the row or column just before the held divider, or -1 when no drag is in
	 * progress.
	 */
	int dividerIndex = -1;
	/**
	 * The press time, passed to every action performed during one drag.
	 */
	Object eventKey;

	public VisualTableControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
	}

	/** The only member selected, if it is an unlocked table and the panel is in its default mode. */
	private VisualTable getTable() {
		// Other panel modes get no divider handles.
		if (vcp.getMode() != VisualCanvasPanel.DEFAULT_MODE)
			return null;
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		if (selection.length != 1 || !(selection[0] instanceof VisualTable))
			return null;
		VisualTable table = (VisualTable) selection[0];
		return table.isLocked() ? null : table;
	}

	/** Finds the divider at p: {1 for rows or 0 for columns, index of the row/column before it}. */
	private int[] getDividerAt(VisualTable table, Point2D p) {
		if (p == null)
			return null;
		Point2D q;
		try {
			// In the table's own coordinates the bounds and percents can be used without its
			// transform.
			q = table.getTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
		Rectangle2D r = table.getBounds(false, false);
		if (!r.contains(q))
			return null;
		// REACH is measured on screen, so it is divided by the zoom; at zoom 2, for example, the
		// reach is 2 table units.
		double reach = REACH / vcp.getZoom();
		float[] cols = table.getColPercents();
		double x = r.getX();
		// Only the inner dividers are tested, not the outer edges. Columns are tested first, so
		// where two dividers cross, the column divider is taken.
		for (int i = 0; i < cols.length - 1; i++) {
			x += cols[i] * r.getWidth();
			if (Math.abs(q.getX() - x) <= reach)
				return new int[] { 0, i };
		}
		float[] rows = table.getRowPercents();
		double y = r.getY();
		for (int i = 0; i < rows.length - 1; i++) {
			y += rows[i] * r.getHeight();
			if (Math.abs(q.getY() - y) <= reach)
				return new int[] { 1, i };
		}
		return null;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualTable table = getTable();
		return c == null && table != null && getDividerAt(table, p) != null;
	}

	public void eventWasConsumed(AWTEvent e) {
		// A press taken by some other control clears any divider left recorded here.
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			dividerIndex = -1;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		VisualTable table = getTable();
		if (table == null)
			return null;
		// During a drag the resize cursor stays on even when the pointer has moved off the
		// divider.
		int[] hit = dividerIndex >= 0 ? new int[] { draggingRows ? 1 : 0, dividerIndex } : getDividerAt(table, p);
		if (hit == null)
			return null;
		return Cursor.getPredefinedCursor(hit[0] == 1 ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR);
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null)
			return false;
		VisualTable table = getTable();
		if (table == null)
			return false;
		MouseEvent me = (MouseEvent) e;
		try {
			ActionManager manager = docEditor.getActionManager();
			switch (me.getID()) {
			case MouseEvent.MOUSE_PRESSED: {
				int[] hit = getDividerAt(table, p);
				if (hit == null)
					return false;
				draggingRows = hit[0] == 1;
				dividerIndex = hit[1];
				eventKey = new Long(me.getWhen());
				return true;
			}
			case MouseEvent.MOUSE_DRAGGED: {
				if (dividerIndex < 0)
					return false;
				Point2D q = table.getTransform().inverseTransform(p, null);
				Rectangle2D r = table.getBounds(false, false);
				float[] percents = draggingRows ? table.getRowPercents() : table.getColPercents();
				double start = draggingRows ? r.getY() : r.getX();
				double size = draggingRows ? r.getHeight() : r.getWidth();
				// before is the start of the pair as a fraction of the table. For example, with
				// percents {0.3, 0.3, 0.4}, index 1 and the pointer at 0.5, before is 0.3, pair is
				// 0.7 and pos is 0.2, giving {0.3, 0.2, 0.5}.
				double before = 0;
				for (int i = 0; i < dividerIndex; i++)
					before += percents[i];
				double pair = percents[dividerIndex] + percents[dividerIndex + 1];
				double pos = ((draggingRows ? q.getY() : q.getX()) - start) / size - before;
				// Neither cell can go below MIN_FRACTION, and the pair keeps its total share.
				pos = Math.max(MIN_FRACTION, Math.min(pair - MIN_FRACTION, pos));
				percents[dividerIndex] = (float) pos;
				percents[dividerIndex + 1] = (float) (pair - pos);
				manager.perform(new DragTableDividerAction(manager.newActionContext(), table, draggingRows, percents,
						eventKey));
				return true;
			}
			case MouseEvent.MOUSE_RELEASED:
				if (dividerIndex < 0)
					return false;
				dividerIndex = -1;
				manager.flushBufferedAction();
				return true;
			default:
				return false;
			}
		} catch (NoninvertibleTransformException ex) {
			return false;
		} catch (Exception ex) {
			// Any other failure is logged and the event is left unconsumed.
			ErrorManager.println(ex);
			return false;
		}
	}
}
