package com.t4l.swing;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WatchableVector;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table with one row per element of a vector (the last element in the first row, when
 * inverted). Every cell of a row holds that element; the columns' renderers show its parts.
 * Rows can be dragged to a new place (reorder()), and the delete key calls deleteKey().
 */
public abstract class VectorTable extends JTable {
	private static final long serialVersionUID = 1L;

	protected WatchableVector vector;
	protected final ApplicationFrame frame;
	/** Whether the first row shows the last element. */
	protected boolean inverted = true;
	final List<String> columnNames = new ArrayList<String>();
	int editableColumn = -1;
	boolean dragging = false;
	int dragRow = -1, dropRow = -1;

	final AbstractTableModel model = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			// With no vector, the table has no rows. The other model methods expect a non-null
			// vector.
			return vector == null ? 0 : vector.size();
		}

		public int getColumnCount() {
			return columnNames.size();
		}

		@Override
		public String getColumnName(int column) {
			return columnNames.get(column);
		}

		public Object getValueAt(int row, int column) {
			return vector.get(vectorIndex(row));
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == editableColumn;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// The value is not stored here; the row is only repainted.
			fireTableRowsUpdated(row, row);
		}
	};

	final ListDataListener vectorListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			// Every change to the vector, however small, reloads the whole table.
			model.fireTableDataChanged();
		}

		public void intervalRemoved(ListDataEvent e) {
			model.fireTableDataChanged();
		}

		public void contentsChanged(ListDataEvent e) {
			model.fireTableDataChanged();
		}
	};

	public VectorTable(WatchableVector vector, ApplicationFrame frame) {
		this.frame = frame;
		// Columns exist only through addColumn(String). Otherwise each fireTableDataChanged()
		// would rebuild them from the model.
		setAutoCreateColumnsFromModel(false);
		setModel(model);
		setVector(vector);
		MouseAdapter m = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragRow = rowAtPoint(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragRow < 0) return;
				int row = rowAtPoint(e.getPoint());
				// A drag begins only once the pointer reaches another row, so a plain click
				// reorders nothing.
				if (!dragging && row != dragRow && row != -1) dragging = true;
				if (dragging) {
					// Dragging outside the rows targets the last row.
					dropRow = row == -1 ? getRowCount() - 1 : row;
					repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The vector may have shrunk during the drag, so dragRow is checked again.
				// reorder() receives vector indices, not row numbers.
				if (dragging && dropRow >= 0 && dropRow != dragRow && dragRow < getRowCount()) {
					Object obj = VectorTable.this.vector.get(vectorIndex(dragRow));
					if (obj instanceof DocumentNode) reorder((DocumentNode) obj, vectorIndex(dragRow), vectorIndex(dropRow));
				}
				dragging = false;
				dragRow = dropRow = -1;
				repaint();
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (isEditing()) return;
				// Delete and Backspace are consumed even with no selection. They are ignored while
				// a cell is being edited.
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					int[] rows = getSelectedRows();
					if (rows.length > 0) deleteKey(rows);
					e.consume();
				}
			}
		});
	}

	int vectorIndex(int row) {
		// Example: with 5 elements and the table inverted, row 0 is index 4 and row 4 is index 0.
		return inverted ? vector.size() - 1 - row : row;
	}

	/** Moves an element of the vector from one index to another. */
	protected abstract void reorder(DocumentNode obj, int oldIndex, int newIndex);

	/** The delete key was pressed with these rows selected. */
	public abstract void deleteKey(int[] rows);

	public Vector getVector() {
		return vector;
	}

	public void setVector(WatchableVector v) {
		// The listener moves to the new vector, so the old one no longer refreshes this table.
		if (vector != null) vector.removeListDataListener(vectorListener);
		vector = v;
		if (vector != null) vector.addListDataListener(vectorListener);
		model.fireTableDataChanged();
	}

	/** Adds a column; every cell of it holds its row's element. */
	public void addColumn(String name) {
		columnNames.add(name);
		// The model index is the position of the name in columnNames, so names and columns stay in
		// step.
		javax.swing.table.TableColumn column = new javax.swing.table.TableColumn(columnNames.size() - 1);
		column.setHeaderValue(name);
		addColumn(column);
	}

	/** The one column (by model index) whose cells can be edited, or -1. */
	public void setEditableColumn(int column) {
		editableColumn = column;
	}

	public DocumentNode[] getSelectedValues() {
		int[] rows = getSelectedRows();
		DocumentNode[] values = new DocumentNode[rows.length];
		for (int a = 0; a < rows.length; a++) {
			values[a] = (DocumentNode) vector.get(vectorIndex(rows[a]));
		}
		return values;
	}

	public boolean isDragging() {
		return dragging;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (dragging && dropRow >= 0 && dropRow < getRowCount()) {
			Rectangle r = getCellRect(dropRow, 0, true);
			g.setColor(new Color(0x3875d7));
			// The drop line is drawn below the target row when moving down, and above it when
			// moving up.
			int y = dropRow > dragRow ? r.y + r.height - 2 : r.y;
			g.fillRect(0, y, getWidth(), 3);
		}
	}
}
